/*
 * Holds the mixed rows of the template or memory list as plain objects. Each getter only casts the
 * element at a position, so the caller must already know which kind of row sits there.
 */
package com.mellarix.collagemaker.others.template_memory;

import com.mellarix.collagemaker.others.template_memory.template.Template;
import com.google.android.gms.ads.formats.UnifiedNativeAd;

import java.util.ArrayList;

public class RecyclerItemList extends ArrayList<Object> {

    public RecyclerItemList() {
    }

    public Template getTemplate(int position){
        return (Template) get(position);
    }
    public Memory getMemory(int position){
        return (Memory) get(position);
    }

    public UnifiedNativeAd getUnifiedNativeAd(int position){
        return (UnifiedNativeAd) get(position);
    }
}
