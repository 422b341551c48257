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
    
    public DbFile(final String directory) {
        this(false, directory);
    }
    
    public DbFile(final boolean verbose, final String directory) {
        this.verbose = verbose;
        DbFile.directoryOverride = directory;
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
    
    public void storeEntry(final String signerId, final String clientId, final String url) throws IOException {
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
            properties.setProperty(signerId, clientId + url);
            properties.store(fileOutputStream, HEADER_COMMENT);
            if (this.verbose) {
                System.out.println(Messages.getString("DbFile.4"));
                System.out.println(signerId + " = " + clientId + url);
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
    
    public boolean isRegistered(final String signerId) {
        if (!this.valid) {
            throw new IllegalStateException(Messages.getString("DbFile.7"));
        }
        FileInputStream fileInputStream = null;
        try {
            fileInputStream = new FileInputStream(this.filePath);
            final Properties properties = new Properties();
            properties.load(fileInputStream);
            return properties.getProperty(signerId) != null;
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
    
    public URL getUrl(final String signerId) {
        if (!this.valid) {
            throw new IllegalStateException(Messages.getString("DbFile.7"));
        }
        FileInputStream fileInputStream = null;
        try {
            fileInputStream = new FileInputStream(this.filePath);
            final Properties properties = new Properties();
            properties.load(fileInputStream);
            final String value = properties.getProperty(signerId);
            if (value == null) {
                throw new IllegalStateException(Messages.getString("DbFile.9") + signerId + Messages.getString("DbFile.10"));
            }
            return new URL(value.substring(Math.max(urlStart(value), 0)));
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
    
    public String getClientId(final String signerId) {
        if (!this.valid) {
            throw new IllegalStateException(Messages.getString("DbFile.7"));
        }
        FileInputStream fileInputStream = null;
        try {
            fileInputStream = new FileInputStream(this.filePath);
            final Properties properties = new Properties();
            properties.load(fileInputStream);
            final String value = properties.getProperty(signerId);
            if (value == null) {
                throw new IllegalStateException(Messages.getString("DbFile.9") + signerId + Messages.getString("DbFile.10"));
            }
            final int urlStart = urlStart(value);
            return urlStart < 0 ? value : value.substring(0, urlStart);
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
    
    // The stored value is the client id followed by the URL; the URL starts with the http before its "://".
    private static int urlStart(final String value) {
        return value.lastIndexOf("http", value.indexOf("://"));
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
        final String osName = System.getProperty("os.name");
        final String separator = System.getProperty("file.separator");
        final String userHome = System.getProperty("user.home");
        final String vendor = "Example Vendor";
        String folder = "";
        if (osName.startsWith("Mac OS X")) {
            final String library = userHome + separator + "Library";
            final File file = new File(library);
            if (!file.exists()) {
                file.mkdir();
            }
            if (!file.isDirectory()) {
                throw new IllegalStateException(Messages.getString("CskFile.52") + library);
            }
            folder = library + separator + vendor;
        }
        else if (osName.startsWith("Windows")) {
            if (!osName.contains("Windows XP") && !osName.contains(" 2000") && !osName.contains(" 2003")) {
                folder = userHome + separator + "AppData" + separator + "Local" + separator + vendor;
            }
            else {
                folder = userHome + separator + "Local Settings" + separator + "Application Data" + separator + vendor;
            }
        }
        else {
            folder = userHome + separator + ".examplevendor";
        }
        if (DbFile.directoryOverride != null && DbFile.directoryOverride.length() > 0) {
            folder = DbFile.directoryOverride;
        }
        File file = new File(folder);
        if (!file.exists()) {
            file.mkdir();
        }
        if (!file.exists()) {
            file = new File(folder = userHome + separator + vendor);
            file.mkdir();
        }
        if (!file.isDirectory()) {
            throw new IllegalStateException(Messages.getString("CskFile.52") + folder);
        }
        return folder + separator + DB_FILE_NAME;
    }
}
