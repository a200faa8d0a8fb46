/* Stand-in for the map styles reader of the native libraries: a subset of SLD, shared by the
 * "modelmaker" and "rs" stand-ins. Each NamedLayer's Name is the numeric layer id; the layer is
 * visible while MinScaleDenominator <= camera height < MaxScaleDenominator, and 3D when it carries
 * <VendorOption name="3d">true</VendorOption>. */
#ifndef SLD_H
#define SLD_H

typedef struct {
    int id;
    double min, max;
    int is3d;
} SldLayer;

typedef struct {
    int count;
    SldLayer *layers;
} Sld;

/* NULL when the file cannot be read. */
Sld *sld_read(const char *path);
void sld_free(Sld *sld);
int sld_visible(const Sld *sld, double height, int index);

#endif
