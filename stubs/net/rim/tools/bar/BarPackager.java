// Stand-in for the BAR packager (not available): "-metafolder DIR out.bar" writes a zip holding each file of DIR under META-INF/.
package net.rim.tools.bar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class BarPackager {

    public static void main(String[] args) {
        String metafolder = null;
        String output = null;
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("-metafolder") && i + 1 < args.length) {
                metafolder = args[++i];
            } else if (output == null && !args[i].startsWith("-")) {
                output = args[i];
            } else {
                System.err.println("BarPackager: unexpected argument " + args[i]);
                System.exit(1);
            }
        }
        if (metafolder == null || output == null) {
            System.err.println("Usage: BarPackager -metafolder <folder> <output.bar>");
            System.exit(1);
        }
        try {
            pack(new File(metafolder).toPath(), new File(output));
        } catch (IOException e) {
            System.err.println("BarPackager: " + e.getMessage());
            System.exit(1);
        }
    }

    private static void pack(Path folder, File output) throws IOException {
        if (!Files.isDirectory(folder)) {
            throw new IOException(folder + " is not a folder");
        }
        List<Path> files;
        try (Stream<Path> walk = Files.walk(folder)) {
            files = walk.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
        }
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(output))) {
            for (Path file : files) {
                String relative = folder.relativize(file).toString().replace(File.separatorChar, '/');
                zip.putNextEntry(new ZipEntry("META-INF/" + relative));
                zip.write(Files.readAllBytes(file));
                zip.closeEntry();
            }
        }
    }
}
