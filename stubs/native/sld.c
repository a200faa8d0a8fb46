/* Stand-in for the map styles reader of the native libraries (see sld.h). */
#include <math.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include "sld.h"

static double tag_value(const char *from, const char *tag, double missing) {
    const char *found = strstr(from, tag);
    return found ? strtod(found + strlen(tag), NULL) : missing;
}

Sld *sld_read(const char *path) {
    FILE *file = fopen(path, "rb");
    if (!file) return NULL;
    fseek(file, 0, SEEK_END);
    long size = ftell(file);
    fseek(file, 0, SEEK_SET);
    char *text = malloc(size + 1);
    text[fread(text, 1, size, file)] = '\0';
    fclose(file);

    Sld *sld = calloc(1, sizeof(Sld));
    char *layer = text;
    while ((layer = strstr(layer, "<NamedLayer>")) != NULL) {
        char *end = strstr(layer, "</NamedLayer>");
        if (end) *end = '\0';
        sld->layers = realloc(sld->layers, (sld->count + 1) * sizeof(SldLayer));
        SldLayer *entry = &sld->layers[sld->count++];
        entry->id = (int) tag_value(layer, "<Name>", 0);
        entry->min = tag_value(layer, "<MinScaleDenominator>", 0);
        entry->max = tag_value(layer, "<MaxScaleDenominator>", INFINITY);
        entry->is3d = strstr(layer, "<VendorOption name=\"3d\">true</VendorOption>") != NULL;
        if (!end) break;
        layer = end + 1;
    }
    free(text);
    return sld;
}

void sld_free(Sld *sld) {
    if (!sld) return;
    free(sld->layers);
    free(sld);
}

int sld_visible(const Sld *sld, double height, int index) {
    return sld->layers[index].min <= height && height < sld->layers[index].max;
}
