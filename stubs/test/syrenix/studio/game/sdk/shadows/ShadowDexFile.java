// Stand-in for dalvik.system.DexFile under Robolectric, which has no dex files: the app's sourceDir
// is the resource APK that aapt built, and DexFile's native part is empty. This shadow reads that
// sourceDir as the base APK and lists the class names of the app's class-path directories instead,
// so PolicyBaseActivity's dex scan runs unchanged. Any other file is read as an APK without dex, as
// a resource split is, and fails as DexFile does. Registered with shadows= in robolectric.properties.
package syrenix.studio.game.sdk.shadows;

import dalvik.system.DexFile;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.stream.Stream;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(DexFile.class)
public class ShadowDexFile {

    @Implementation
    protected void __constructor__(String fileName) throws IOException {
        if (!fileName.equals(RuntimeEnvironment.getApplication().getApplicationInfo().sourceDir)) {
            throw new IOException("no classes.dex in " + fileName);
        }
    }

    @Implementation
    protected Enumeration<String> entries() {
        List<String> classNames = new ArrayList<>();
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            Path root = Paths.get(entry);
            if (!Files.isDirectory(root)) {
                continue;
            }
            try (Stream<Path> files = Files.walk(root)) {
                files.map(file -> root.relativize(file).toString())
                        .filter(name -> name.endsWith(".class"))
                        .forEach(name -> classNames.add(
                                name.substring(0, name.length() - 6).replace(File.separatorChar, '.')));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return Collections.enumeration(classNames);
    }
}
