/*
 * Copies a value into a fresh String list; null or anything other than an ArrayList yields an
 * empty list, and a non-String element throws ClassCastException.
 */
package org.teltarel.otaku.site_engine.utils;

import java.util.ArrayList;
import java.util.List;

public class ClassUtils {
    public static List<String> getObjectToList(Object object)
    {
        if (object == null){
            return new ArrayList<>();
        }

        List<String> data = new ArrayList<>();
        if(object instanceof ArrayList<?>)
        {
            for(String o: (List<String>) object)
            {
                data.add(o);
            }
            return data;
        }

        return data;
    }
}
