/*
 * Supplies the fixed catalogue of templates in display order. A new list is built on each call, so
 * callers may change the one they get.
 */
package com.mellarix.collagemaker.others.template_memory.template;

import java.util.ArrayList;
import java.util.List;

public class TemplateData {
    /**
     * A sentinel id that no template in the list uses.
     */
    public static final int NO_TEMPLATE_ID = -100000;

    public static List<Template> getTemplateList() {
        List<Template> list = new ArrayList<>();
        list.add(new Template(40, false, false));
        list.add(new Template(4, false, false));
        list.add(new Template(15, false, false));
        list.add(new Template(3, false, false));
        list.add(new Template(26, false, false));
        list.add(new Template(18, false, false));


        // Every template from here on is marked paid.
        list.add(new Template(23, true, false));
        list.add(new Template(17, true, false));
        list.add(new Template(10, true, false));
        list.add(new Template(11, true, false));
        list.add(new Template(14, true, false));
        list.add(new Template(20, true, false));
        list.add(new Template(22, true, false));
        list.add(new Template(25, true, false));

        // This is the only template with an availability window; all the others keep both bounds
        // at 0.
        list.add(new Template(50, true, false, "01-01-2021", "10-01-2021"));
        return list;
    }
}
