package net.rim.device.codesigning.barsigner;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.Properties;

public class DbFile
{
    public static final String DB_FILE_NAME = "barsigner.db";
    public static final String HEADER_COMMENT = "Do not edit manually.  Generated automatically by Example Vendor tools.";
    public static final boolean DEBUG_ENABLED = false;
    private boolean verbose;
    private static String directoryOverride;
    private boolean valid;
    private String filePath;
    
    public DbFile(final String s) {
        this(false, s);
    }
    
    public DbFile(final boolean b, final String s) {
        this.verbose = b;
        DbFile.directoryOverride = s;
        this.ensureFileExists();
    }
    
    public boolean isValid() {
        return this.valid;
    }
    
    private void ensureFileExists() {
        final String storagePath = getStoragePath();
        final File file = new File(storagePath);
        if (!file.canRead()) {
            try {
                file.createNewFile();
            }
            catch (IOException ex) {}
            if (file.canRead()) {
                this.valid = true;
                this.filePath = storagePath;
            }
            return;
        }
        this.valid = true;
        this.filePath = storagePath;
    }
    
    public void storeEntry(final String s, final String s2, final String s3) throws IOException {
        if (this.verbose) {
            System.out.println(Messages.getString("DbFile.2"));
        }
        if (!this.valid) {
            throw new IllegalStateException(Messages.getString("DbFile.7"));
        }
        if (!new File(this.filePath).canWrite()) {
            throw new IllegalStateException(Messages.getString("DbFile.3"));
        }
        FileInputStream in = null;
        FileOutputStream fileOutputStream = null;
        try {
            final Properties properties = new Properties();
            in = new FileInputStream(this.filePath);
            properties.load(in);
            fileOutputStream = new FileOutputStream(this.filePath);
            properties.setProperty(s, s2 + s3);
            properties.store(fileOutputStream, "Do not edit manually.  Generated automatically by Example Vendor tools.");
            if (this.verbose) {
                System.out.println(Messages.getString("DbFile.4"));
                System.out.println(s + " = " + s2 + s3);
                System.out.println("]");
            }
        }
        catch (FileNotFoundException ex) {}
        finally {
            if (in != null) {
                in.close();
                in = null;
            }
            if (fileOutputStream != null) {
                fileOutputStream.close();
                fileOutputStream = null;
            }
        }
    }
    
    public boolean isRegistered(final String s) {
        if (!this.valid) {
            throw new IllegalStateException(Messages.getString("DbFile.7"));
        }
        FileInputStream fileInputStream = null;
        try {
            fileInputStream = new FileInputStream(this.filePath);
            final Properties properties = new Properties();
            properties.load(fileInputStream);
            final String property = properties.getProperty(s);
            return property != null;
        }
        catch (FileNotFoundException ex) {
            return false;
        }
        catch (IOException ex2) {
            return false;
        }
        finally {
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                }
                catch (IOException ex3) {}
                fileInputStream = null;
            }
        }
    }
    
    public URL getUrl(final String s) {
        if (!this.valid) {
            throw new IllegalStateException(Messages.getString("DbFile.7"));
        }
        FileInputStream fileInputStream = null;
        try {
            fileInputStream = new FileInputStream(this.filePath);
            final Properties properties = new Properties();
            properties.load(fileInputStream);
            final String property = properties.getProperty(s);
            if (property == null) {
                throw new IllegalStateException(Messages.getString("DbFile.9") + s + Messages.getString("DbFile.10"));
            }
            final String substring = property.substring(Math.max(urlStart(property), 0), property.length());
            return new URL(substring);
        }
        catch (FileNotFoundException ex) {
            return null;
        }
        catch (IOException ex2) {
            return null;
        }
        finally {
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                }
                catch (IOException ex3) {}
                fileInputStream = null;
            }
        }
    }
    
    public String getTitle(final String s) {
        if (!this.valid) {
            throw new IllegalStateException(Messages.getString("DbFile.7"));
        }
        FileInputStream fileInputStream = null;
        try {
            fileInputStream = new FileInputStream(this.filePath);
            final Properties properties = new Properties();
            properties.load(fileInputStream);
            final String property = properties.getProperty(s);
            if (property == null) {
                throw new IllegalStateException(Messages.getString("DbFile.9") + s + Messages.getString("DbFile.10"));
            }
            final int urlStart = urlStart(property);
            return urlStart < 0 ? property : property.substring(0, urlStart);
        }
        catch (FileNotFoundException ex) {
            return null;
        }
        catch (IOException ex2) {
            return null;
        }
        finally {
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                }
                catch (IOException ex3) {}
                fileInputStream = null;
            }
        }
    }
    
    // The stored value is the title followed by the URL; the URL starts with the http before its "://".
    private static int urlStart(final String s) {
        return s.lastIndexOf("http", s.indexOf("://"));
    }
    
    public void delete() {
        if (this.verbose) {
            System.out.println(Messages.getString("DbFile.16"));
        }
        if (this.filePath == null || this.filePath.length() == 0) {
            return;
        }
        final File file = new File(this.filePath);
        if (!file.exists()) {
            return;
        }
        if (!file.canWrite()) {
            throw new IllegalStateException(Messages.getString("DbFile.17"));
        }
        if (!file.delete()) {
            throw new IllegalStateException(Messages.getString("DbFile.18"));
        }
        this.valid = false;
    }
    
    private static String getStoragePath() {
        final String property = System.getProperty("os.name");
        final String property2 = System.getProperty("file.separator");
        final String property3 = System.getProperty("user.home");
        final String s = "Example Vendor";
        String s2 = "";
        if (property.startsWith("Mac OS X")) {
            final String s3 = property3 + property2 + "Library";
            final File file = new File(s3);
            if (!file.exists()) {
                file.mkdir();
            }
            if (!file.isDirectory()) {
                throw new IllegalStateException(Messages.getString("CskFile.52") + s3);
            }
            s2 = s3 + property2 + s;
        }
        else if (property.startsWith("Windows")) {
            if (!property.contains("Windows XP") && !property.contains(" 2000") && !property.contains(" 2003")) {
                s2 = property3 + property2 + "AppData" + property2 + "Local" + property2 + s;
            }
            else {
                s2 = property3 + property2 + "Local Settings" + property2 + "Application Data" + property2 + s;
            }
        }
        else {
            s2 = property3 + property2 + ".examplevendor";
        }
        if (DbFile.directoryOverride != null && DbFile.directoryOverride.length() > 0) {
            s2 = DbFile.directoryOverride;
        }
        File file = new File(s2);
        if (!file.exists()) {
            file.mkdir();
        }
        if (!file.exists()) {
            file = new File(s2 = property3 + property2 + s);
            file.mkdir();
        }
        if (!file.isDirectory()) {
            throw new IllegalStateException(Messages.getString("CskFile.52") + s2);
        }
        return s2 + property2 + "barsigner.db";
    }
}
