/*
 * Stand-in for the sets portal, which can't be had here. It answers the two requests the app
 * makes, from a folder of sets laid out as the portal keeps them (set_<ID>/__info.ini, html/, ...):
 * request_sets.php lists the sets, one record of __info.ini fields a set, and
 * data/set_<ID>/upload.zip is that set's folder zipped.
 */
package stubs;

import android.net.Uri;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class SetsPortal {

    // The fields of a set-list record, in the order OnlineContent.fill_list reads them
    private static final String[] FIELDS = {"id", "name", "authors", "uploaded_by", "version",
            "downloaded_on", "uploaded_on", "description"};
    private static final Pattern UPLOAD = Pattern.compile("/data/(set_\\d{4})/upload\\.zip");

    private final File sets;

    public SetsPortal(File sets) {
        this.sets = sets;
    }

    public InputStream open(Uri uri) throws IOException {
        String path = uri.getPath();
        if ("/request_sets.php".equals(path)) {
            return new ByteArrayInputStream(setList().getBytes(StandardCharsets.UTF_8));
        }
        Matcher upload = UPLOAD.matcher(path);
        if (upload.matches() && new File(sets, upload.group(1)).isDirectory()) {
            return new ByteArrayInputStream(zip(new File(sets, upload.group(1)).toPath()));
        }
        throw new FileNotFoundException(path);
    }

    private String setList() throws IOException {
        File[] folders = sets.listFiles(File::isDirectory);
        Arrays.sort(folders);
        List<String> records = new ArrayList<>();
        for (File folder : folders) {
            Properties info = new Properties();
            try (Reader in = Files.newBufferedReader(new File(folder, "__info.ini").toPath())) {
                info.load(in);
            }
            List<String> record = new ArrayList<>();
            for (String field : FIELDS) {
                record.add(info.getProperty(field));
            }
            records.add(String.join("|", record));
        }
        return String.join("<br/>", records);
    }

    private static byte[] zip(Path folder) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes); Stream<Path> files = Files.walk(folder)) {
            for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile).sorted()::iterator) {
                zip.putNextEntry(new ZipEntry(folder.relativize(file).toString().replace(File.separatorChar, '/')));
                Files.copy(file, zip);
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }
}
