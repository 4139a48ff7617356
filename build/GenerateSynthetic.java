/*
 * Generates source files from Android layout XML. main first writes the SyntheticViews helper with
 * its four find overloads. It then parses each layout, gathers its view ids with their classes
 * through collect and viewClass, and writes two Kotlin files per layout whose extension properties
 * call that helper. The id-to-class map is the only state passed between the steps, and write
 * creates any missing directories, so OUT_DIR need not exist beforehand.
 */
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Build step: writes the kotlinx.android.synthetic packages that the Kotlin files import, from the
 * app's layouts, since no Kotlin that the Maven plugin runs has the Android Extensions any more.
 * For each layout, package kotlinx.android.synthetic.main.LAYOUT gets one property per view id on
 * Activity, Fragment and Dialog, and package ....LAYOUT.view one on View. Each looks the view up
 * through the Java class SyntheticViews, so that Kotlin sees platform types, as it did before.
 *
 * Usage: java build/GenerateSynthetic.java RES_DIR OUT_DIR APP_PACKAGE
 */
public class GenerateSynthetic {
    /**
     * Namespace URI that collect passes to getAttributeNS to read android:id; it matches only
     * because the layout parser is built namespace-aware.
     */
    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

    public static void main(String[] args) throws Exception {
        File layouts = new File(args[0], "layout");
        File out = new File(args[1]);
        // Fully qualified R class used in every generated id reference, e.g. APP_PACKAGE a.b gives
        // a.b.R.
        String rClass = args[2] + ".R";
        File helper = new File(out, "kotlinx/android/synthetic/SyntheticViews.java");
        helper.getParentFile().mkdirs();
        write(helper, "package kotlinx.android.synthetic;\n\n"
                + "import android.view.View;\n\n"
                + "public final class SyntheticViews {\n"
                + "    private SyntheticViews() {}\n\n"
                + "    public static <T extends View> T find(android.app.Activity activity, int id) { return activity.findViewById(id); }\n\n"
                + "    public static <T extends View> T find(android.app.Dialog dialog, int id) { return dialog.findViewById(id); }\n\n"
                + "    public static <T extends View> T find(View view, int id) { return view.findViewById(id); }\n\n"
                + "    public static <T extends View> T find(androidx.fragment.app.Fragment fragment, int id) {\n"
                + "        View view = fragment.getView();\n"
                + "        return view == null ? null : view.<T>findViewById(id);\n"
                + "    }\n"
                + "}\n");
        // Only the plain layout directory is scanned; listFiles returns null when it is missing or
        // not a directory, and then generation ends with only the helper written.
        File[] files = layouts.listFiles((dir, name) -> name.endsWith(".xml"));
        if (files == null) return;
        for (File layout : files) {
            // activity_main.xml becomes activity_main, which names both the Kotlin package and its
            // output directory.
            String name = layout.getName().replace(".xml", "");
            // Insertion order keeps the properties in document order, so the output is the same on
            // every run.
            Map<String, String> views = new LinkedHashMap<>();
            collect(DocumentBuilderFactory.newDefaultNSInstance().newDocumentBuilder().parse(layout).getDocumentElement(), views);
            StringBuilder main = new StringBuilder("package kotlinx.android.synthetic.main." + name + "\n\n");
            StringBuilder view = new StringBuilder("package kotlinx.android.synthetic.main." + name + ".view\n\n");
            for (Map.Entry<String, String> e : views.entrySet()) {
                // Built once per id and shared by all receivers: for id title of class
                // android.widget.TextView it reads get() =
                // kotlinx.android.synthetic.SyntheticViews.find<android.widget.TextView>(this,
                // a.b.R.id.title), and Kotlin picks the find overload from the receiver type of
                // this.
                String find = " get() = kotlinx.android.synthetic.SyntheticViews.find<" + e.getValue() + ">(this, " + rClass + ".id." + e.getKey() + ")\n";
                for (String receiver : new String[]{"android.app.Activity", "androidx.fragment.app.Fragment", "android.app.Dialog"}) {
                    main.append("val ").append(receiver).append('.').append(e.getKey()).append(find);
                }
                view.append("val android.view.View.").append(e.getKey()).append(find);
            }
            File dir = new File(out, "kotlinx/android/synthetic/main/" + name);
            write(new File(dir, "Views.kt"), main.toString());
            write(new File(dir, "view/Views.kt"), view.toString());
        }
    }

    /**
     * Walks the element tree depth first, parent before children; putIfAbsent keeps the class of
     * the first element seen with an id, so a later duplicate changes nothing.
     */
    private static void collect(Element element, Map<String, String> views) {
        String id = element.getAttributeNS(ANDROID_NS, "id");
        // References such as @android:id/x and elements without an id fail both tests and add
        // nothing.
        if (id.startsWith("@+id/") || id.startsWith("@id/")) {
            views.putIfAbsent(id.substring(id.indexOf('/') + 1), viewClass(element));
        }
        NodeList children = element.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            if (children.item(i) instanceof Element) collect((Element) children.item(i), views);
        }
    }

    /**
     * Dotted tags are already qualified, a view tag takes its class attribute, and a bare widget
     * name is prefixed, e.g. TextView gives android.widget.TextView.
     */
    private static String viewClass(Element element) {
        String tag = element.getTagName();
        if (tag.equals("view")) tag = element.getAttribute("class");
        if (tag.contains(".")) return tag;
        switch (tag) {
            case "View": case "ViewGroup": case "SurfaceView": case "TextureView": case "ViewStub":
                return "android.view." + tag;
            case "WebView":
                return "android.webkit.WebView";
            case "include": case "merge": case "fragment":
                return "android.view.View";
            default:
                return "android.widget." + tag;
        }
    }

    /**
     * Files.write with no options creates the file or replaces an existing one.
     */
    private static void write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }
}
