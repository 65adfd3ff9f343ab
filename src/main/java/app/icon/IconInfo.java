package app.icon;

/**
 * One icon to download: saved as ICON_<dataTypeIndex>_<iconIndex>.
 */
public class IconInfo {
    public String url;
    public long fileSize;
    public int dataTypeIndex;
    public int iconIndex;
}
