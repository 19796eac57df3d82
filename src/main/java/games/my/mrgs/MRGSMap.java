package games.my.mrgs;

import games.my.mrgs.utils.MRGSJson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * MRGSMap represents same functionality as standard
 * {@link java.util.HashMap<Object, Object>}, but with some useful static
 * helper methods.
 */
@SuppressWarnings({"unused", "UnusedReturnValue", "unchecked"})
public class MRGSMap extends HashMap<Object, Object> {
	/**
	 * serialVersionUID for ObjectInputStream and ObjectOutputStream correctly work
	 */
	private static final long serialVersionUID = 1L;
	
	/**
	 * Creates a {@link HashMap} from keys and values passed in pairs.
	 * Can be useful if you want to pass keys and objects from another languages (C for example)
	 * @param aArguments objects, that be pushed in pairs (key,value)
	 * @param <K> key type
	 * @param <V> value type
	 * @return new {@link HashMap} object or null, if the number of arguments is odd
	 */
	public static <K,V> HashMap<K,V> mapOf(Object... aArguments) {
		// An odd count returns null instead of dropping the last key; no arguments gives an empty
		// map. A repeated key keeps the later value: mapOf("a", 1, "a", 2) maps "a" to 2.
		if ((aArguments.length % 2) != 0)
			return null;
		
		HashMap<K,V> result = new HashMap<>();
		for (int i = 0; i < aArguments.length; i+=2) {
			// Casts are unchecked, so a wrong type only fails later, where the caller reads the
			// entry.
			K key = (K) aArguments[i];
			V value = (V) aArguments[i+1];
			result.put(key, value);
		}
		return result;
	}

	/**
	 * Default class constructor
	 */
	public MRGSMap() {
		super();
	}

	/**
	 * MRGSMap constructor
	 * @param aDictionary map whose entries are copied into this map
	 */
	public MRGSMap(MRGSMap aDictionary) {
		super();
		putAll(aDictionary);
	}

	/**MRGSMap constructor - create new map and put one (key,value) pair
	 * @param aKey key
	 * @param aObject value
	 */
	public MRGSMap(Object aKey, Object aObject) {
		super();
		put(aKey, aObject);
	}
	
	public MRGSMap addObject(Object aKey, Object aObject) {
		// A null value is skipped, so an existing entry for aKey is kept rather than cleared.
		if (aObject != null) {
			put(aKey, aObject);
		}
		return this;
	}
	
	/**
	 * Easy iteration, passing keys and objects in pairs
	 * @param aKeysAndObjects keys and objects, pushed in pairs (key,object)
	 * @return this {@link MRGSMap} object; a key without a following object is stored with null
	 */
	public MRGSMap addWithKeysAndObjects(Object... aKeysAndObjects) {
		for (int i = 0; i < aKeysAndObjects.length; i+=2) {
			Object key = aKeysAndObjects[i];
			Object object = (aKeysAndObjects.length > (i+1)) ? aKeysAndObjects[i+1] : null;
			// A null key is skipped together with its value.
			if (key != null) {
				put(key, object);
			}
		}
		return this;
	}

	public String asJsonString() {
		return MRGSJson.stringWithMap(this);
	}

	@Override
	public Object get(Object key) {
		Object obj = super.get(key);
		// LinkedHashMap and ArrayList values are shallow-copied into a new MRGSMap or MRGSList on
		// every read. Changes to the result do not reach the stored value. A stored MRGSList is
		// copied too, but a stored MRGSMap is returned as is.
		if ((obj != null) && (obj instanceof LinkedHashMap)) {
			LinkedHashMap<?,?> lhm = (LinkedHashMap<?,?>) obj;
			HashMap<Object,Object> hMapResult = new MRGSMap();
			hMapResult.putAll(lhm);
			return hMapResult;
		} else if ((obj != null) && (obj instanceof ArrayList)) {
			ArrayList<?> lArrayList = (ArrayList<?>) obj;
			ArrayList<Object> lResultArrayList = new MRGSList();
			lResultArrayList.addAll(lArrayList);
			return lResultArrayList;
		} else {
			return obj;
		}
	}
	
	/**
	 * Retrieves value from MRGSMap branches tree
	 *
	 * @param path path to value, as an array of keys
	 * @return object (or null) stored in end key
	 */
	public Object getFromPath(Object... path) {
		MRGSMap leaf = this;
		Object result = null;
		for (Object key : path) {
			result = leaf.get(key);
			// Descent stops at the first value that is not an MRGSMap and returns it, even if keys
			// remain. For path ("a", "b") where "a" maps to 5, the result is 5. An empty path
			// returns null.
			if (result != null && result instanceof MRGSMap) {
				leaf = (MRGSMap) result;
			} else {
				break;
			}
		}
		return result;
	}

	public Object get(Object key, Object anObject) {
		Object obj = super.get(key);
		if ((obj != null) && (obj instanceof LinkedHashMap)) {
			LinkedHashMap<?,?> lhm = (LinkedHashMap<?,?>) obj;
			HashMap<Object,Object> hMapResult = new MRGSMap();
			hMapResult.putAll(lhm);
			return hMapResult;
		} else if ((obj != null) && (obj instanceof ArrayList)) {
			ArrayList<?> lArrayList = (ArrayList<?>) obj;
			ArrayList<Object> lResultArrayList = new MRGSList();
			lResultArrayList.addAll(lArrayList);
			return lResultArrayList;
		} else {
			// The default is used only when the stored value is missing or null. An empty copied
			// map or list is still returned instead of the default.
			return (obj != null) ? obj : anObject;
		}
		
	}

	/**
	 * Returns the pointer to a data object, stored in dictionary.
	 * @param aKey key
	 * @return data object, stored in dictionary
	 */
	public Object objectForKey(Object aKey) {
		// Goes through the overridden get(), so the same copying applies.
		return get(aKey);
	}

	public MRGSMap setObject(Object aKey, Object anObject) {
		put(aKey, anObject);
		return this;
	}

	/**
	 * Same as objectForKey, just another name.
	 * @param aKey key
	 * @return data object, stored in dictionary
	 */
	public Object valueForKey(Object aKey) {
		return get(aKey);
	}
}
