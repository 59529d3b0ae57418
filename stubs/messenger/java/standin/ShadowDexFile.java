// Stands in for ART's dalvik.system.DexFile under Robolectric: lists the class names in the
// archive at the given path (a zip of class files here, a dex file on a device).
package standin;

import dalvik.system.DexFile;
import java.io.IOException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.stream.Collectors;
import java.util.zip.ZipFile;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(DexFile.class)
public class ShadowDexFile {
    private List<String> names;

    @Implementation
    protected void __constructor__(String fileName) throws IOException {
        try (ZipFile zip = new ZipFile(fileName)) {
            names = zip.stream().map(e -> e.getName()).filter(n -> n.endsWith(".class"))
                    .map(n -> n.substring(0, n.length() - 6).replace('/', '.')).collect(Collectors.toList());
        }
    }

    @Implementation
    protected Enumeration<String> entries() {
        return Collections.enumeration(names);
    }
}
