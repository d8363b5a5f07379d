package com.appyet.metadata;

/**
 * A feed of a module as the bundled configuration declares it; Link is relative to the server URL setting.
 */
public class MetadataModuleFeed {
    public long ModuleId;
    public String Guid;
    public String Link;
    public String Title;
    public boolean IsAllowDelete;
}
