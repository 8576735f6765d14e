/*
 * Loads JSON detection data from the classpath, a file or a stream, builds a Tree over it, and
 * answers property lookups for one user-agent or for a whole set of HTTP headers. A load method
 * must run before any lookup or metadata call, since those read detectionData and tree directly.
 * Each lookup checks an optional result cache first and stores the tree's answer there afterwards.
 * The cache exists only while the config's maximum entry count is above zero, and a new load
 * empties it.
 */
package mobi.brirozo.da.device;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import mobi.brirozo.da.DataType;
import mobi.brirozo.da.Properties;
import mobi.brirozo.da.Property;
import mobi.brirozo.da.PropertyName;
import mobi.brirozo.da.exception.ClientPropertiesException;
import mobi.brirozo.da.exception.DataFileException;
import mobi.brirozo.da.exception.DataReadException;
import mobi.brirozo.da.exception.JsonException;

public class DeviceApi {
    
    /** Version of this API. **/
    public static final String API_VERSION = "2.1_1";
    
    private static final String XMSG_PROBLEM_READING_FROM_STREAM = 
            "Problem reading JSON data from stream.";
    private static final String XMSG_FILE_NOT_FOUND = 
            "File \"{0}\" not found.";
    private static final String XMSG_FILE_NOT_FOUND_ON_CLASS_PATH = 
            "File \"{0}\" not found on classpath.";
    
    /**
     * Compared with keys that normaliseKeys has already lower-cased, so it must stay in lower
     * case.
     */
    protected static final String LANGUAGE_HEADER = 
            ("accept-language");
    protected static final String PROPERTY_NAME_LANGUAGE =
            ("language");                         
    protected static final String PROPERTY_NAME_LANGUAGE_LOCALE =
            ("languageLocale"); 
    
    /**
     * putCache clears only after the size passes maxCacheEntries, so the map peaks at
     * maxCacheEntries + 1 entries; the initial capacity adds 32 above the limit at this load
     * factor.
     */
    private static final float PROPERTY_CACHE_LOAD_FACTOR = 1.0f;
    private static final int PROPERTY_CACHE_EXTRA_CAPACITY = 32;
    
    /** @see Config **/
    protected Config config = null;
    
    /** @see Tree **/
    protected Tree tree = null;
    
    protected DetectionData detectionData;
    
    
    
    /** For the purposes of synchronisation with cache clearing, the property
     * cache is a synchronised ConcurrentHashMap **/
    protected ConcurrentHashMap<String, Properties> cachedProperties;
    protected final Object cacheLock = new Object();
    /**
     * Copied from the config on each setConfig; zero or below turns the cache off.
     */
    private int maxCacheEntries;
    protected boolean cacheEnabled;
    
    public DeviceApi() {
        setConfig(null);
    }

    public DeviceApi(Config config) {
        setConfig(config);
    }

    /**
     * Example: a maximum of 100 entries gives an empty map with initial capacity 132. With caching
     * on, each call makes a fresh map and drops earlier results; with it off, the old map stays
     * but no lookup touches it.
     */
    public synchronized void setConfig(Config config) {
        
        // clone the config that we store
        this.config = config == null ? new Config() : (Config) config.clone();
        
        this.maxCacheEntries = this.config.getMaxCacheEntries();
        this.cacheEnabled = maxCacheEntries > 0;
        if(cacheEnabled) {
            // workout and store the correct initial capacity for property cache
            // and instantiate it
            cachedProperties = new ConcurrentHashMap<String, Properties>(
                                maxCacheEntries + PROPERTY_CACHE_EXTRA_CAPACITY,
                                PROPERTY_CACHE_LOAD_FACTOR);
        }
        // if we already loaded data, send this new Config
        if(tree != null) {
            // The tree reads its own config reference on each walk, so flags such as match info
            // and UA rules follow the new config at once.
            tree.setConfig(this.config);
        }
    }
    
    /**
     * The class loader resolves the name from the classpath root; a missing resource becomes a
     * DataFileException that names the file.
     */
    public void loadDataFromClassPath(String fileName) throws IOException,
            DataReadException, DataFileException, JsonException {

        InputStream inputStream =
                getClass().getClassLoader().getResourceAsStream(fileName);
        if (inputStream == null) {
            throw new DataFileException(MessageFormat.format(
                    XMSG_FILE_NOT_FOUND_ON_CLASS_PATH, fileName));
        }
        loadDataFromStream(inputStream);
    }

    public void loadDataFromFile(String jsonDataFilePath) throws IOException,
            DataReadException, FileNotFoundException, JsonException {

        InputStream inputStream;
        try {
            inputStream = new FileInputStream(jsonDataFilePath);
        } catch (FileNotFoundException x) {
            throw new FileNotFoundException(MessageFormat.format(
                    XMSG_FILE_NOT_FOUND, jsonDataFilePath));
        }
        loadDataFromStream(inputStream);
    }

    /**
     * Only RuntimeExceptions while reading are wrapped in DataReadException; an IOException passes
     * through. The stream is closed here in every case, so callers must not reuse it.
     */
    public synchronized void loadDataFromStream(InputStream inputStream)
            throws IOException, DataReadException, JsonException {

        BufferedReader bufferedReader = null;

        String jsonStr = "";
        try {
            bufferedReader =
                    new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
            String line = null;
            // readLine strips line terminators, so lines are joined with nothing between them.
            while ((line = bufferedReader.readLine()) != null) {
                jsonStr += line;
            }
        }
        catch (RuntimeException x) {
            throw new DataReadException(XMSG_PROBLEM_READING_FROM_STREAM, x);
        }
        finally {
            if (bufferedReader != null) {
                bufferedReader.close();
            }
            if (inputStream != null) {
                inputStream.close();
            }
        }

        detectionData = new DetectionData(jsonStr);
        tree = new Tree(detectionData, config);
        // Entries found with the old data are dropped.
        if (cacheEnabled) {
            cachedProperties.clear();
        }
    }

    public Set<PropertyName> getPropertyNames() {
        HashSet<PropertyName> nameSet = new HashSet<PropertyName>();
        DetectionData.PropertyNameType[] names = detectionData.getPropertyNameTypes();
        for (DetectionData.PropertyNameType nameType : names) {
            nameSet.add(new PropertyName(nameType.name, nameType.type));
        }
        return Collections.unmodifiableSet(nameSet);
    }

    public static String getApiVersion() {
        return API_VERSION;
    }

    public String getDataVersion() {
        return detectionData.getMetaVersion();
    }

    public Integer getDataCreationTimestamp() {
        return detectionData.getMetaUtc();
    }

    /**
     * Get revision number of data, or 0 if it cannot be read.
     */
    @Deprecated
    public int getDataRevision() {
        // Drops the first six characters, turns '$' into spaces and trims before parsing. Example:
        // "abcdef 123 $" gives 123. A shorter value, or one that leaves no integer, gives 0.
        try {
            return Integer.parseInt(detectionData.getMetaRev().substring(6)
                    .replace('$', ' ').trim());
        } catch (NumberFormatException x) {
        } catch (StringIndexOutOfBoundsException x) {
        }
        return 0;
    }
    
    /**
     * Empties the whole map once it already holds more than maxCacheEntries, then adds the new
     * entry, so the entry after the peak starts a fresh cache.
     */
    private void putCache(StringBuilder sb, Properties properties) {
        synchronized(cacheLock){
            if(cachedProperties.size() > maxCacheEntries) {
                cachedProperties.clear();
            }
        }
        cachedProperties.put(sb.toString(), properties);
    }

    /**
     * With no client-side string the tree never raises ClientPropertiesException, so this catch
     * and the null return only satisfy the checked signature.
     */
    public Properties getProperties(String userAgent) {
        try {
            return getProperties(userAgent, null);
        } catch (ClientPropertiesException x) {
        }
        return null;
    }

    /**
     * The key is the user-agent followed directly by the client-side string, e.g. "X" and "Y" give
     * "XY".
     */
    public Properties getProperties(String userAgent, String clientSideProperties)
            throws ClientPropertiesException {
        StringBuilder cacheKey = null;
        if(cacheEnabled) {
            cacheKey = new StringBuilder();
            cacheKey.append(userAgent);
            if (clientSideProperties != null) {
                cacheKey.append(clientSideProperties);
            }

            Properties properties = cachedProperties.get(cacheKey.toString());
            if (properties != null) {
                // Empty results are cached too, and the null-for-empty rule is applied on each
                // read, so a hit follows the current config.
                return properties.isEmpty() && config.getReturnNullWhenNoProperties() ? null : properties;
            }
        }
        
        Properties properties = new Properties(Tree.PROPERTIES_INITIAL_CAPACITY,
                Tree.PROPERTIES_LOAD_FACTOR);

        tree.putProperties(userAgent, clientSideProperties, properties);
        
        if (cacheEnabled) {
        	// Reached only if the walk did not throw, so failed lookups are never cached.
        	putCache(cacheKey, properties);
        }

        if (properties.isEmpty() && config.getReturnNullWhenNoProperties()) {
        	return null;
        }

        return properties;
    }
    
    public Properties getProperties(Map<String, String> headers) {
        try {
            return getProperties(headers, null);
        } catch (ClientPropertiesException x) {
        }
        return null;
    }

    public Properties getProperties(Map<String, String> headers,
            String clientSideProperties) throws ClientPropertiesException {
        StringBuilder cacheKey = null;
        if(cacheEnabled) {
            cacheKey = new StringBuilder();
        }
        // Names such as "HTTP_USER_AGENT" now match the lower-case, dash-separated names used
        // below.
        headers = normaliseKeys(headers);

        // Stock headers are gathered in the order the data lists them, and the tree tries them in
        // that order, stopping at the first that yields a device id.
        String[] stockUaHeadersToCheck = detectionData.getStockUaHeaders();
        List<String> stockUaHeaders = new ArrayList<String>();
        String stockUa;
        for(int i = 0, l = stockUaHeadersToCheck.length; i < l; i++) {
            stockUa = headers.get(stockUaHeadersToCheck[i]);
            if(stockUa != null) {
                stockUaHeaders.add(stockUa);
                if (cacheEnabled) {
                    // Each stock value ends with '\0', so adjacent values cannot run together in
                    // the key.
                    cacheKey.append(stockUa).append('\0');
                }
            }
        }

        // The user-agent is tried after every stock header. When it is absent, ua becomes "" but
        // nothing joins the list; an empty list means the walk adds no properties, leaving only
        // language and client-side ones.
        String ua = headers.get("user-agent");
        if(ua != null) {
            stockUaHeaders.add(ua);
        } else {
            ua = "";
        }
        
        String acceptLanguage = headers.get(LANGUAGE_HEADER);
        

        // The key is stock UAs, each ended by '\0', then user-agent, accept-language and
        // client-side properties, each after a '\n', so different header sets never share a key.
        if(cacheEnabled) {
            // Example: stock value "S", user-agent "A", no accept-language and no client string
            // give the key "S\0\nA\n\n".
            cacheKey.append('\n').append(ua).append('\n');
        
            if (acceptLanguage != null) {
                cacheKey.append(acceptLanguage);
            }
            cacheKey.append('\n');
                
            if (clientSideProperties != null) {
                cacheKey.append(clientSideProperties);
            }
        
            Properties properties = cachedProperties.get(cacheKey.toString());
            if (properties != null) {
                return properties.isEmpty() && config.getReturnNullWhenNoProperties() ? null : properties;
            }
        }
        
        Properties properties = new Properties(Tree.PROPERTIES_INITIAL_CAPACITY,
                Tree.PROPERTIES_LOAD_FACTOR);

        tree.putProperties(ua, stockUaHeaders, clientSideProperties, properties);
       
        // Added after the walk, so these replace any tree properties of the same name and are
        // cached with them.
        if(config.getIncludeLangProps() && acceptLanguage != null) {
            addLanguageProperties(acceptLanguage, properties);
        }
        
        if (cacheEnabled) {
        	putCache(cacheKey, properties);
        }
        
        if(properties.isEmpty() && config.getReturnNullWhenNoProperties()) {
            return null;
        }
        
        return properties;
    }
    
    /**
     * Name of HTTP header should not have HTTP_ or HTTP-
     * prefix and _ characters should become - characters
     */
	private static Map<String,String> normaliseKeys(Map<String,String> keyVals) {
	    Map<String,String> normalised = new HashMap<String, String>();
		  for(Map.Entry<String,String> entry : keyVals.entrySet()) {
				String key = entry.getKey().toLowerCase().replace("_","-");
				if(key.startsWith("http-")) {
					key = key.substring(5);
				}
				normalised.put(key,entry.getValue());
			}
		  return normalised;
	}

    /**
     * Picks one Accept-Language entry: a 2-letter code, a tag longer than 4 characters with '-' or
     * '_' at index 2, or "*". A higher q wins. On an equal q, a longer tag with the same first two
     * letters replaces the current best. For example, "en;q=0.8, en-GB;q=0.8" picks "en-GB".
     */
    protected void addLanguageProperties(String acceptLanguage,
            Properties properties) {
        
        String[] langs = acceptLanguage.split(",");
        double q;
        int len;
        String s;
        String locale; 
        int count = langs.length;
        String best = "";
        double qBest = 0.0;
        
        for(int i = 0; i < count; i++) {
            String[] lang = langs[i].split(";");
            q = 1.0;
            
            // Only the first parameter is read; if it is not "q=", the whole entry is skipped,
            // e.g. "en;level=1".
            if(lang.length > 1) {
                s = lang[1].trim();
                
                if(!s.startsWith("q=")) {
                        continue;
                    }
                try {
                    // An unparsable q becomes 0.0, which cannot beat the starting qBest of 0.0, so
                    // such an entry wins only through the equal-q, longer-tag case.
                    q = Double.parseDouble(s.substring(2).trim());
                } catch(NumberFormatException x) {
                    q = 0.0;
                } catch(NullPointerException x) {
                    q = 0.0;
                }
            }
            
            locale = lang[0].trim();
            len = locale.length();
            // A three-letter code such as "haw" or a four-character tag such as "en-U" never
            // qualifies.
            if((len == 2 || 
                   (len > 4 && (locale.charAt(2) == '-' || locale.charAt(2) == '_'))
                   || locale.equals("*"))
                   && (q > qBest
                       || (q == qBest && len > 2 && len > best.length()
                            && best.length() >= 2
                            && locale.substring(0, 2).equals(best.substring(0, 2))))) {
                best = locale;
                qBest = q;
                
                // A five-character tag at q 1.0 ends the scan, so later entries are not looked at.
                if(len == 5 && q == 1.0) {
                    break;
                }
            } 
        }
        
        // "*" adds nothing. Neither does an empty best when no entry qualified, because splitting
        // "" gives an empty language.
        if(!best.equals("*")) {
            // Example: "en_gb" gives language "en" and locale "en-GB"; "zh-Hant-TW" has three
            // parts, so only language "zh" is set.
            String[] langLocale = best.replace("_", "-").split("-");
            String lang = langLocale[0].toLowerCase();
            locale = langLocale.length == 2 ? 
                    lang + '-' + langLocale[1].toUpperCase() : null;
                    
              if(!lang.equals("")) {
                  properties.put(PROPERTY_NAME_LANGUAGE,
                          new Property(lang, DataType.STRING));
                  
                  // A two-part tag whose second part is not two characters, such as "en-419", sets
                  // the language but no locale.
                  if(locale != null && locale.length() == 5) {
                      properties.put(PROPERTY_NAME_LANGUAGE_LOCALE,
                              new Property(locale, DataType.STRING));
                  }
              }
        }
    }
}
