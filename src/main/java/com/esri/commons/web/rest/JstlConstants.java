/*
 * Turns the runtime subclass's own non-private final fields into a map from field name to value,
 * then locks the map against the overridden mutators.
 */
package com.esri.commons.web.rest;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

public class JstlConstants<K,V> extends HashMap<K,V>{
	private static final long serialVersionUID = 1L;
	private boolean initialized = false;
	public JstlConstants(){
		Class<?> c = this.getClass();
		// getDeclaredFields sees only the runtime class's own fields, not inherited ones; private
		// fields and IllegalAccessException failures are skipped.
		final Field[] fields = c.getDeclaredFields();
		Field field = null;
		int modifier = 0;
		for(int i=0; i < fields.length; i++){
			field = fields[i];
			modifier = field.getModifiers();
			if(Modifier.isFinal(modifier) && !Modifier.isPrivate(modifier)){
				try {
					put((K)field.getName(), (V)field.get(this));
				} catch (IllegalAccessException ee) {
				}
			}
		}
		
		// Until this flag is set, put must pass through, because the loop above fills the map with
		// it.
		initialized = true;
	}
	
	@Override
	public void clear(){
		if(!initialized){
			super.clear();
		}
		else{
			// After construction, clear, put, putAll and remove throw
			// UnsupportedOperationException.
			throw new UnsupportedOperationException("Cannot modify this map");
		}
	}
	
	@Override
	public V put(final K key, final V value){
		if(!initialized){
			return super.put(key, value);
		}
		else{
			throw new UnsupportedOperationException("Cannot modify this map");
		}
	}
	
	@Override
	public void putAll(final Map<? extends K, ? extends V> m){
		if(!initialized){
			super.putAll(m);
		}
		else{
			throw new UnsupportedOperationException("Cannot modify this map");
		}
	}
	
	@Override
	public V remove(final Object key){
		if(!initialized){
			return super.remove(key);
		}
		else{
			throw new UnsupportedOperationException("Cannot modify this map");
		}
	}
}
