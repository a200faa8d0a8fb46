<?xml version="1.0" encoding="UTF-8"?>
<!-- Map styles, read by the renderer (its folder is etc/) and by the geocoder (sldPath).
     A NamedLayer's Name is the numeric layer id of the stored geometry; the layer is visible while
     MinScaleDenominator <= camera height < MaxScaleDenominator (zoom 10 is about 47000, zoom 14
     about 3000, zoom 17 about 370), and drawn and geocoded in 3D with the vendor option 3d. -->
<StyledLayerDescriptor version="1.0.0" xmlns="http://www.opengis.net/sld">
  <NamedLayer>
    <Name>1</Name>
    <UserStyle>
      <Title>buildings</Title>
      <FeatureTypeStyle>
        <Rule>
          <MaxScaleDenominator>5000</MaxScaleDenominator>
          <PolygonSymbolizer>
            <VendorOption name="3d">true</VendorOption>
          </PolygonSymbolizer>
        </Rule>
      </FeatureTypeStyle>
    </UserStyle>
  </NamedLayer>
  <NamedLayer>
    <Name>2</Name>
    <UserStyle>
      <Title>roads</Title>
      <FeatureTypeStyle>
        <Rule>
          <LineSymbolizer/>
        </Rule>
      </FeatureTypeStyle>
    </UserStyle>
  </NamedLayer>
  <NamedLayer>
    <Name>3</Name>
    <UserStyle>
      <Title>places</Title>
      <FeatureTypeStyle>
        <Rule>
          <MaxScaleDenominator>100000</MaxScaleDenominator>
          <PointSymbolizer/>
        </Rule>
      </FeatureTypeStyle>
    </UserStyle>
  </NamedLayer>
</StyledLayerDescriptor>
