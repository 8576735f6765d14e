/*
 * Holds detection settings, each starting at a public default constant and read or replaced
 * through a getter/setter pair; instances can be copied with clone.
 */
package mobi.brirozo.da.device;

public class Config implements Cloneable {
    public static final String DEFAULT_COOKIE_NAME = "DAPROPS";
    public static final boolean DEFAULT_INCLUDE_UA_PROPS = true;
    public static final boolean DEFAULT_INCLUDE_LANG_PROPS = true;
    public static final boolean DEFAULT_INCLUDE_MATCH_INFO = false;
    public static final boolean DEFAULT_RETURN_NULL_WHEN_NO_PROPERTIES = false;
    public static final int DEFAULT_MAX_CACHE_ENTRIES = 4096;

    /**
     * Object.clone copies every field, and since they are all primitives or a String, the copy's
     * settings can be changed without affecting the original. The catch cannot trigger while the
     * class implements Cloneable, and would return this instance instead of a copy.
     */
    @Override
    protected Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException x) {
            return this;
        }
    }

    /**
     * Each field starts at its matching DEFAULT_ constant, so a new Config carries those defaults
     * until a setter is called.
     */
    private String cookieName = DEFAULT_COOKIE_NAME;
    private boolean includeUaProps = DEFAULT_INCLUDE_UA_PROPS;
    private boolean includeLangProps = DEFAULT_INCLUDE_LANG_PROPS;
    private boolean includeMatchInfo = DEFAULT_INCLUDE_MATCH_INFO;
    private boolean returnNullWhenNoProperties = DEFAULT_RETURN_NULL_WHEN_NO_PROPERTIES;
    private int maxCacheEntries = DEFAULT_MAX_CACHE_ENTRIES;

    public void setCookieName(String cookieName) {
        this.cookieName = cookieName;
    }

    public String getCookieName() {
        return this.cookieName;
    }

    public void setIncludeUaProps(boolean includeUaProps) {
        this.includeUaProps = includeUaProps;
    }

    public boolean getIncludeUaProps() {
        return this.includeUaProps;
    }

    public void setIncludeLangProps(boolean includeLangProps) {
        this.includeLangProps = includeLangProps;
    }

    public boolean getIncludeLangProps() {
        return this.includeLangProps;
    }

    public void setIncludeMatchInfo(boolean includeMatchInfo) {
        this.includeMatchInfo = includeMatchInfo;
    }

    public boolean getIncludeMatchInfo() {
        return this.includeMatchInfo;
    }

    public void setReturnNullWhenNoProperties(boolean returnNullWhenNoProperties) {
        this.returnNullWhenNoProperties = returnNullWhenNoProperties;
    }

    public boolean getReturnNullWhenNoProperties() {
        return this.returnNullWhenNoProperties;
    }

    public void setMaxCacheEntries(int maxCacheEntries) {
        this.maxCacheEntries = maxCacheEntries;
    }

    public int getMaxCacheEntries() {
        return this.maxCacheEntries;
    }

}
