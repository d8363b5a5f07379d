/*
 * Reads the asset metadata.json as UTF-8 and lets Gson fill the public fields, matching JSON keys
 * to the exact field names such as MetadataModules. Keys absent from the JSON leave their fields
 * null. A missing or unreadable asset becomes an IllegalStateException.
 */
package com.appyet.metadata;

import android.content.Context;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * The app's bundled configuration, read from the asset metadata.json.
 */
public class Metadata {
    public MetadataSetting MetadataSetting;
    public List<MetadataModule> MetadataModules;
    public List<MetadataModuleFeed> MetadataModuleFeeds;
    public List<MetadataModuleFeedSql> MetadataModuleFeedSqls;

    public static Metadata load(Context context) {
        try (Reader reader = new InputStreamReader(context.getAssets().open("metadata.json"), StandardCharsets.UTF_8)) {
            return new Gson().fromJson(reader, Metadata.class);
        } catch (IOException e) {
            throw new IllegalStateException("metadata.json unreadable", e);
        }
    }
}
