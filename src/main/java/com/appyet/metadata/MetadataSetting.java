package com.appyet.metadata;

/**
 * Which list actions the bundled configuration allows.
 */
public class MetadataSetting {
    public boolean IsAllowHideRead;
    public boolean IsAllowDelete;
    public boolean IsAllowSwitchLayout;
    public boolean IsAllowPodcastDownload;
}
