/*
 * Album plugin handler reached by reflection; returns null regardless of attr.
 */
package net.pelnolio.touchscheme;

import java.util.Map;

public class TouchSchemeProcess{
	static final Object album_process(Map<String, ?> attr){
		Map<String, ?> return_attr = null;
	    return return_attr;
	}
}
