package com.melvitro.dto.db;

import com.melvitro.cfg.EHCacheProps;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Vector;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheException;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Element;

import org.apache.log4j.Category;

/**
 * Process-wide access point to one ehcache region named by CacheName, registered with the
 * CacheManager singleton. Entries are keyed either by SQL plus where values or by a
 * caller-supplied string.
 */
public class DBCache {
	
	private static final Category sqlLog = Category.getInstance("spirit.dtos.db.cache.DBCache");
	
	private static DBCache instance = null;
	
	private static final String CacheName = "TMED";
	
	
	/**
	 * Returns early when a cache of this name is already registered, so building a new DBCache
	 * never adds a second one. Settings are read from EHCacheProps only when the cache is created.
	 */
	private static void _initCache() throws CacheException{
		if (CacheManager.getInstance().getCache(CacheName) != null){
			return;
		}
		Cache memoryOnlyCache = new Cache(CacheName, 
										  EHCacheProps.getCacheMaximumSize(),
										  EHCacheProps.isCacheOverflowToDisk(),
										  EHCacheProps.isCacheEternal(),
										  EHCacheProps.getCacheTimeToLiveSeconds(),
										  EHCacheProps.getCacheTimeToIdleSeconds());
		String info =
		"\n Add new ehcache with Name:"+CacheName+
		"\n\tmaximumSize:"+EHCacheProps.getCacheMaximumSize()+
		"\n\toverflowToDisk:"+EHCacheProps.isCacheOverflowToDisk()+
		"\n\teternal:"+EHCacheProps.isCacheEternal()+
		"\n\ttimeToLiveSeconds:" + EHCacheProps.getCacheTimeToLiveSeconds() +
		"\n\ttimeToIdleSeconds:" + EHCacheProps.getCacheTimeToIdleSeconds() +
		"\n *********************************";
		sqlLog.debug(info);
		CacheManager.getInstance().addCache(memoryOnlyCache);
	}
	/**
	 * ReInit Method
	 * function removes current Cache and ReInit it with current properties.
	 * Removing current Cache from CacheManager Automatically empties it 
	 */
	public void reInit() throws CacheException {
		// The removal must come first. Otherwise _initCache would find the old cache, return
		// early, and keep the old settings.
		CacheManager.getInstance().removeCache(CacheName);
        instance = new DBCache();	
	}
	/**
	 * The first call builds the instance and registers the cache. Later calls return that same
	 * instance.
	 */
	public static synchronized DBCache getInstance() throws CacheException{
	    if (instance == null){
        	instance = new DBCache();
	    }
		return instance;
	}

	private DBCache() throws CacheException {
		this._initCache();
	}
	
	/**
	 * Returns Object from cache based on SQL string and where values
	 * @param sql  the SQL string
	 * @param whereValues  the where values
	 * @return  the cached value or null
	 */
	public Serializable getResult(String sql, Vector whereValues) throws CacheException{
		
		String key = _createKey(sql,whereValues);
		
		// Both getResult overloads read the same cache, so SQL-based and plain-key entries share
		// one key space.
		Element element = CacheManager.getInstance().getCache(CacheName).get( key );
		if ( element != null )
		{
			// The cast holds because the AddElement overloads only store Serializable values.
			return (Serializable) element.getValue();
		}
		else
		{
			return null;
		}
	}
	
	/**
	 * Returns Object from cache based on a key
	 * @param key  the cache key
	 * @return  the cached value or null
	 */
	public Serializable getResult(String key) throws CacheException{
		Element element = CacheManager.getInstance().getCache(CacheName).get( key );
		if ( element != null )
		{
			return (Serializable) element.getValue();
		}
		else
		{
			return null;
		}
	}
	/**
	 * Puts a result into the cache, keyed by SQL string and where values
	 * 
	 * @param sql  the SQL string
	 * @param whereValues  the where values
	 * @param result  the value to cache
	 */
	public void AddElement(String sql, Vector whereValues, Serializable result) throws CacheException{
		
		String key = _createKey(sql,whereValues);
		Element element = new Element(key, result);
		Cache cache = CacheManager.getInstance().getCache(CacheName);
		cache.put(element);
	}
	
		/**
	 * Puts a result into the cache under the given key
	 * 
	 * @param key  the cache key
	 * @param result  the value to cache
	 */
	public void AddElement(String key, Serializable result) throws CacheException{
		Element element = new Element(key, result);
		Cache cache = CacheManager.getInstance().getCache(CacheName);
		cache.put(element);
	}
	
	/**
	 * Builds the cache key from the SQL string followed by the where values, each led by its length
	 * 
	 * @param sql  the SQL string
	 * @param whereValues  the where values
	 * @return  the cache key
	 */
	private String _createKey(String sql, Vector whereValues) {
		
		// The key is the SQL text followed by each value's toString, led by its length and ":"
		// and followed by ",", so a value that holds a comma is not taken for two. For example,
		// "A=? AND B=?" with values [5, x] gives "A=? AND B=?1:5,1:x,". An empty vector gives the
		// SQL alone. Null elements throw NullPointerException.
		StringBuffer sb = new StringBuffer(sql);
		Enumeration en = whereValues.elements();
		while ( en.hasMoreElements() ){
			Object o = en.nextElement();
			sb.append(o.toString().length()+":"+o+",");
		}
		return sb.toString();
	}
	
}
