/*
 * Single process-wide registry of FormModel objects keyed by formUrl(), created lazily by
 * instance(). Adding a form whose URL is already present replaces the earlier one; get and remove
 * return null when nothing is stored under the URL.
 */
package com.velteno.crystal.form;

import java.util.HashMap;
import java.util.Map;

public class FormModelHeap 
{
    private static FormModelHeap _heap = null;
    
    private Map<String, FormModel> _elements = new HashMap<String, FormModel>();

    private FormModelHeap() { }
    
    public static FormModelHeap instance()
    {
        if (_heap == null)
        {
            _heap = new FormModelHeap();
        }
        return _heap;
    }
    
    public void add(FormModel form)
    {
        _elements.put(form.formUrl(), form);
    }
    
    public void clear()
    {
        _elements.clear();
    }
    
    public FormModel get(String url)
    {
        return _elements.get(url);
    }
    
    public FormModel remove(String url)
    {
        return _elements.remove(url);
    }
}
