package net.rim.device.codesigning.debugtoken;

import com.garrobex.tools.bar.BarLibrary;
import com.garrobex.tools.bar.IManifest;
import com.garrobex.tools.bar.ISection;
import com.garrobex.tools.bar.internal.manifest.Attribute;
import com.garrobex.tools.bar.internal.manifest.Manifest;
import com.garrobex.tools.bar.internal.manifest.Section;
import com.certicom.ecc.jcae.Certicom;
import com.pribenix.asn.AsnObject;
import com.pribenix.asn.AsnObjectId;
import com.pribenix.asn.AsnSequence;
import com.pribenix.asn.AsnSetOfAny;
import com.pribenix.asn.AsnString;
import com.pribenix.pkcs.pkcs12.PFX;
import com.pribenix.pkcs.pkcs12.PKCS12;
import com.pribenix.pkcs.pkcs12.PKCS12PasswordKey;
import com.pribenix.pkcs.pkcs7.IgnorableAttributes;
import com.pribenix.pkix.pkix1explicit.AttributeTypeAndValue;
import com.pribenix.pkix.pkix1explicit.Certificate;
import com.pribenix.pkix.pkix1explicit.RDNSequence;
import com.pribenix.pkix.pkix1explicit.RelativeDistinguishedName;
import com.pribenix.pkix.pkix1explicit.X520CommonName;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.Permission;
import java.security.SecureRandom;
import java.security.Security;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.UUID;
import java.util.Vector;

import net.rim.device.codesigning.barsigner.BarSigner;
import net.rim.device.codesigning.barsigner.DbFile;
import net.rim.device.codesigning.barsigner.Messages;
import net.rim.tools.bar.BarPackager;

/**
 * Creates, registers and verifies debug token bar files.
 */
public class DebugTokenRequest {
    
    // Debug settings
    boolean register = false;
    boolean verify = false;
    String proxyHost;
    String proxyPort;
    String proxyUsername;
    String proxyPassword;
    boolean verbose = false;
    
    /**
     * Starts empty rather than null, so registerWithBarSigner can always use its length.
     */
    String[] extraArgs = new String[0];
    
    // Arguments
    char[] csjPin;
    char[] cskPass;
    String keyStorePath;
    char[] storePass;
    String archivePath;
    Vector deviceIds;
    String[] spare;
    /**
     * Static, and passed on to BarSigner and DbFile as "-dataDir".
     */
    static String dataDir;
    String pubKeysPath;
    
    // signing data
    PKCS12 pkcs12;
    Certificate[] certificates;
	
    public static final String MANIFEST_FILE_NAME = "MANIFEST.MF";
    public static final String PBDT_TYPE = "PBDT";
    public static final String AUTHOR_KEY = "author";
	
	/*
	 * Maximum length of an ID.
	 */
	public static final int MAX_DECIMAL_LENGTH = 50;
	/**
	 * Length limits checked in addDeviceId: 48 hex digits for hex input, 50 digits for the decimal
	 * form of any id.
	 */
	public static final int MAX_HEX_LENGTH = 48;
	
	/*
	 * String is used for text indentation.
	 */
	public static final String INDENT = "    ";
	
	/**
     * The main entry point for the debug token tool.
     * @param args Cmd-line arguments.
     */
    public static void main(String[] args) throws Exception {
        // The provider must be registered before any keystore or signing work.
        Security.addProvider(new Certicom());
        
        DebugTokenRequest main = new DebugTokenRequest();
        
        main.run(args);
    }

    /**
     * Runs the command line version of the debug token tool
     * @param args The arguments for the tool
     */
    public void run(String[] args) {
        // Exactly one mode runs: register, verify, or build a token when neither flag is set.
        // cleanup runs in finally, so the passwords are wiped on every normal return.
        try{
            deviceIds = new Vector();
            parseArgs(args);
            // Register and verify cannot be combined. The same check appears in the verify branch.
            if(register) {
                if(verify)
                  {
                    exitWithError(Messages.getString("DebugTokenRequest.5"));
                    
                  }
                try 
                  {
                    runRegister();
                    
                  } catch (Exception e) {
                      // A library error containing this text is reported with the same message key
                      // used when the keystore MAC check fails in loadKeystore.
                      if (e.getMessage().contains("failed to decrypt safe contents entry")) //$NON-NLS-1$
                        {
                          exitWithError(Messages.getString("DebugTokenRequest.2")); //$NON-NLS-1$
                          
                        } else {
                            exitWithError(e.getMessage());
                        }
                  }
            } else if(verify) {
                if(register) {
                    exitWithError(Messages.getString("DebugTokenRequest.5")); //$NON-NLS-1$
                    
                }
                try {
                    printTokenInfo();
                    
                } catch (Exception e) {
                    if (e.getMessage().contains("failed to decrypt safe contents entry")) //$NON-NLS-1$
                      {
                        exitWithError(Messages.getString("DebugTokenRequest.2")); //$NON-NLS-1$
                        
                      } else {
                          exitWithError(e.getMessage());
                      }
                 }
            } else {
                //check DbFile was created and we have PBDT registered
                //with it
                DbFile dbFile = new DbFile(verbose, dataDir); 
                // Building a token needs a valid DbFile with the PBDT type registered. Any other
                // state stops the tool before the keystore is touched.
                if ( (!dbFile.isValid()) ||
                     (!dbFile.isRegistered(PBDT_TYPE))) {
                    
                    exitWithError(Messages.getString("DebugTokenRequest.9")); //$NON-NLS-1$
                    
                }else {
                    // Needs at least one password and at least one device id. exitWithError does
                    // not return, so buildDebugToken never sees these missing.
                    if(cskPass == null && storePass == null) {
                        exitWithError(Messages.getString("DebugTokenRequest.7")); //$NON-NLS-1$
                        
                    }
                    if(deviceIds.isEmpty()) {
                        exitWithError(Messages.getString("DebugTokenRequest.8")); //$NON-NLS-1$
                        
                    }
                    
                    try {
                        //create and sign the debug token package
                        buildDebugToken();
                        
                    } catch (Exception e) {
                        if (e.getMessage().contains("failed to decrypt safe contents entry")) //$NON-NLS-1$
                          {
                            exitWithError(Messages.getString("DebugTokenRequest.2")); //$NON-NLS-1$
                            
                          } else {
                              exitWithError(e.getMessage());
                          }
                    }
                }
            }
                
        } catch (Exception e) {
            if (e.getMessage().contains("failed to decrypt safe contents entry")) //$NON-NLS-1$
              {
                exitWithError(Messages.getString("DebugTokenRequest.2")); //$NON-NLS-1$
                
              } else {
                  exitWithError(e.getMessage());
              }
        } finally {
            cleanup();
        }
    }
    
    /**
     * Overwrites each password array with random values, then drops the reference. Runs before
     * every exit path, so it must tolerate fields that are already null.
     */
    private void cleanup() {
        SecureRandom sr = new SecureRandom();
        
        // Attempt to overwrite the contents of memory where passwords were stored
        if (cskPass != null) {
            // One random byte per char. Each byte is cast to a char.
            byte[] buf = new byte[cskPass.length];
            sr.nextBytes(buf);
            for (int i=0; i < cskPass.length; ++i) {
                cskPass[i] = (char)buf[i];
            }
            cskPass = null;
        }
        
        if (csjPin != null) {
            byte[] buf = new byte[csjPin.length];
            sr.nextBytes(buf);
            for (int i=0; i < csjPin.length; ++i) {
                csjPin[i] = (char)buf[i];
            }
            csjPin = null;
        }
        
        if (storePass != null) {
            byte[] buf = new byte[storePass.length];
            sr.nextBytes(buf);
            for (int i=0; i < storePass.length; ++i) {
                storePass[i] = (char)buf[i];
            }
            storePass = null;
        }
    }
    
    /**
     * Adds one device id to deviceIds. Ids that start with "#" are ignored. Ids that start with
     * "0x" or "0X" are parsed as hex, and anything else as decimal. Throws NumberFormatException
     * on bad digits or when an id is too long. Example: "0x1F" is stored as 31.
     */
    void addDeviceId(String idStr) throws NumberFormatException{
		// comment, skip
        if(idStr.startsWith("#")){ 
            return;			
        }
        BigInteger deviceId;
        if(idStr.startsWith("0x") || idStr.startsWith("0X")){ //$NON-NLS-1$ //$NON-NLS-2$
            // Hex ids may have at most MAX_HEX_LENGTH hex digits, and their decimal form may have
            // at most MAX_DECIMAL_LENGTH digits.
            deviceId = new BigInteger(idStr.substring(2),16);
            //check length is valid
			if(deviceId.toString(16).length() > MAX_HEX_LENGTH){
				throw new NumberFormatException();
			}
			if(deviceId.toString().length() > MAX_DECIMAL_LENGTH){
				throw new NumberFormatException();
			}
        } else {
            deviceId = new BigInteger(idStr);
			if(deviceId.toString().length() > MAX_DECIMAL_LENGTH){
				throw new NumberFormatException();
			}
        }                               
        // Duplicates are not filtered out, so an id given twice appears twice in the manifest
        // list.
        deviceIds.add(deviceId);
    }

    
    /**
     * Parses the command line arguments
     * @param args Cmd-line arguments
     */
    void parseArgs(String[] args) {
        // Options must come before the positional arguments. The first argument not starting with
        // "-" ends option parsing. Option names are case-insensitive.
        if(args.length < 1) {
            printUsage(); //exits
        }
        int i;
        for (i = 0; i < args.length; ++i) {
            if (!args[i].startsWith("-")) { //$NON-NLS-1$
                break;
            }
            if (args[i].equalsIgnoreCase("-verify")) { //$NON-NLS-1$
                verify = true;
            } else if (args[i].equalsIgnoreCase("-verbose")) { //$NON-NLS-1$
                verbose = true;
            } else if (args[i].equalsIgnoreCase("-cskpass")) { //$NON-NLS-1$
                // Every option that takes a value advances i past that value, and exits if the
                // value is missing.
                if (++i >= args.length) {
                    exitWithError(MessageFormat.format(Messages.getString("DebugTokenRequest.18"), "-cskpass"));                 //$NON-NLS-1$ //$NON-NLS-2$
                }
                cskPass = args[i].toCharArray();
            } else if (args[i].equalsIgnoreCase("-register")) { //$NON-NLS-1$
                register = true;
            } else if (args[i].equalsIgnoreCase("-csjpin")) { //$NON-NLS-1$
                if (++i >= args.length) {
                    exitWithError(MessageFormat.format(Messages.getString("DebugTokenRequest.18"), "-csjpin")); //$NON-NLS-1$                 //$NON-NLS-2$
                }
                csjPin = args[i].toCharArray();
            } else if (args[i].equalsIgnoreCase("-deviceid")) { //$NON-NLS-1$
                if (++i >= args.length) {
                    exitWithError(MessageFormat.format(Messages.getString("DebugTokenRequest.18"), "-deviceid")); //$NON-NLS-1$                 //$NON-NLS-2$
                }
                try {
                    addDeviceId(args[i]);
                } catch (NumberFormatException e) {
                    exitWithError(MessageFormat.format(Messages.getString("DebugTokenRequest.28"),args[i]));     //$NON-NLS-1$ //$NON-NLS-2$
                }                                 
            } else if (args[i].equalsIgnoreCase("-deviceidlist")) { //$NON-NLS-1$
                if (++i >= args.length) {
                    exitWithError(MessageFormat.format(Messages.getString("DebugTokenRequest.18"), "-deviceidlist")); //$NON-NLS-1$                 //$NON-NLS-2$
                }
                File deviceIdFile = new File(args[i]);
                if (!deviceIdFile.exists() || !deviceIdFile.canRead()) {
                    exitWithError(Messages.getString("DebugTokenRequest.33") + args[i]); //$NON-NLS-1$
                }
                
                FileInputStream in = null;
                BufferedInputStream bis = null;
                DataInputStream dis = null;
                try {
                    in = new FileInputStream(deviceIdFile);
                    bis = new BufferedInputStream(in);
                    dis = new DataInputStream(bis);
                    
                    String line = null;
                    // One id per line. Each line is trimmed, and blank lines and lines starting
                    // with "#" are skipped. The first bad line ends the tool with an error naming
                    // that line.
                    while (dis.available() !=0) {
                        try {
                            line = dis.readLine().trim();
                            if (line.length()==0 || line.startsWith("#")) {
                                continue;
                            }
                            addDeviceId(line);
                        } catch (NumberFormatException e) {
                            exitWithError(MessageFormat.format(Messages.getString("DebugTokenRequest.28"),line));     //$NON-NLS-1$   
                        }          
                    }   
                } catch (IOException e) {
                    exitWithError(Messages.getString("DebugTokenRequest.36") + args[i]); //$NON-NLS-1$
                } finally {
                    if (dis != null) {
                        try {
                            dis.close();
                        } catch (Exception ex) {}
                    }
                    
                    if (bis != null) {
                        try {
                            bis.close();
                        } catch (Exception ex) {}
                    }
                    
                    if (in != null) {
                        try {
                            in.close();
                        } catch (Exception ex) {
                            // Ignore
                        }
                    }
                }
                
            } else if (args[i].equalsIgnoreCase("-devicepin")) { //$NON-NLS-1$
                if (++i >= args.length) {
                   exitWithError(MessageFormat.format(Messages.getString("DebugTokenRequest.18"), "-devicepin")); //$NON-NLS-1$                 //$NON-NLS-2$
                }
                try {
                    // PINs are always hex, so "0x" is prepended. Example: -devicepin 1F is stored
                    // as 31.
                    addDeviceId("0x" + args[i]);                       //$NON-NLS-1$
                } catch (NumberFormatException e) {
                    exitWithError(MessageFormat.format(Messages.getString("DebugTokenRequest.187"),args[i]));     //$NON-NLS-1$ //$NON-NLS-2$
                }                                 
            } else if (args[i].equalsIgnoreCase("-devicepinlist")) { //$NON-NLS-1$
                if (++i >= args.length) {
                    exitWithError(MessageFormat.format(Messages.getString("DebugTokenRequest.18"), "-devicepinlist")); //$NON-NLS-1$                 //$NON-NLS-2$
                }
                File deviceIdFile = new File(args[i]);
                if (!deviceIdFile.exists() || !deviceIdFile.canRead()) {
                    exitWithError(Messages.getString("DebugTokenRequest.33") + args[i]); //$NON-NLS-1$
                }
                
                FileInputStream pin_in = null;
                BufferedInputStream pin_bis = null;
                DataInputStream pin_dis = null;
                try {
                    pin_in = new FileInputStream(deviceIdFile);
                    pin_bis = new BufferedInputStream(pin_in);
                    pin_dis = new DataInputStream(pin_bis);
                    
                    String line = null;
                    while (pin_dis.available() !=0) {
                        try {
                            line = pin_dis.readLine().trim();
                            if (line.length()==0 || line.startsWith("#")) {
                                continue;
                            }
                            addDeviceId("0x" + line);        
                        } catch (NumberFormatException e) {
                            exitWithError(MessageFormat.format(Messages.getString("DebugTokenRequest.187"),line));     //$NON-NLS-1$  
                        }          
                    }   
                } catch (IOException e) {
                    exitWithError(Messages.getString("DebugTokenRequest.36") + args[i]); //$NON-NLS-1$
                } finally {
                    if (pin_dis != null) {
                        try {
                            pin_dis.close();
                        } catch (Exception ex) {}
                    }
                    
                    if (pin_bis != null) {
                        try {
                            pin_bis.close();
                        } catch (Exception ex) {}
                    }
                    
                    if (pin_in != null) {
                        try {
                            pin_in.close();
                        } catch (Exception ex) {
                            // Ignore
                        }
                    }
                }
                
            } else if (args[i].equalsIgnoreCase("-datadir")) { //$NON-NLS-1$
				if (++i >= args.length) {
                    exitWithError(MessageFormat.format(Messages.getString("DebugTokenRequest.18"), "-datadir")); //$NON-NLS-1$                 //$NON-NLS-2$
                }
                dataDir = args[i];
            }  else if (args[i].equalsIgnoreCase("-keystore")) { //$NON-NLS-1$
                if (++i >= args.length) {
                    exitWithError(MessageFormat.format(Messages.getString("DebugTokenRequest.18"), "-keystore")); //$NON-NLS-1$                 //$NON-NLS-2$
                }
                keyStorePath = args[i];
            } else if (args[i].equalsIgnoreCase("-storepass")) { //$NON-NLS-1$
                if (++i >= args.length) {
                    exitWithError(MessageFormat.format(Messages.getString("DebugTokenRequest.18"), "-storepass")); //$NON-NLS-1$                 //$NON-NLS-2$
                }
                storePass = args[i].toCharArray();
            } else if (args[i].equalsIgnoreCase("-proxyhost")) { //$NON-NLS-1$
                if (++i >= args.length) {
                    exitWithError(MessageFormat.format(Messages.getString("DebugTokenRequest.18"), "-proxyhost")); //$NON-NLS-1$                 //$NON-NLS-2$
                }
                proxyHost = args[i];
            } else if (args[i].equalsIgnoreCase("-proxyport")) { //$NON-NLS-1$
                if (++i >= args.length) {
                    exitWithError(MessageFormat.format(Messages.getString("DebugTokenRequest.18"), "-proxyport")); //$NON-NLS-1$                 //$NON-NLS-2$
                }
                proxyPort = args[i];
            } else if (args[i].equalsIgnoreCase("-proxyusername")) { //$NON-NLS-1$
                if (++i >= args.length) {
                    exitWithError(MessageFormat.format(Messages.getString("DebugTokenRequest.18"), "-proxyusername")); //$NON-NLS-1$                 //$NON-NLS-2$
                }
                proxyUsername = args[i];
            } else if (args[i].equalsIgnoreCase("-proxypassword")) { //$NON-NLS-1$
                if (++i >= args.length) {
                    exitWithError(MessageFormat.format(Messages.getString("DebugTokenRequest.18"), "-proxypassword")); //$NON-NLS-1$                 //$NON-NLS-2$
                }
                proxyPassword = args[i];
			} else if (args[i].equalsIgnoreCase("-pubkeys")) { //$NON-NLS-1$
                if (++i >= args.length) {
                    exitWithError(MessageFormat.format(Messages.getString("DebugTokenRequest.18"), "-pubkeys")); //$NON-NLS-1$                 //$NON-NLS-2$
                }
                pubKeysPath = args[i];
            } else if (args[i].equalsIgnoreCase("-h") || args[i].equalsIgnoreCase("-help")) { //$NON-NLS-1$ //$NON-NLS-2$
                printUsage();
            } else if (args[i].equalsIgnoreCase("-version")) {
                printVersion();
                cleanup();
                System.exit(0);
            } else {
                exitWithError(Messages.getString("DebugTokenRequest.64") + args[i]); //$NON-NLS-1$
            }
        }
        // At least one positional argument is required after the options.
        if (i == args.length) {
            exitWithError(Messages.getString("DebugTokenRequest.65")); //$NON-NLS-1$
        }
        // In register mode, every remaining argument goes to BarSigner. Otherwise only the first
        // one is used, as the archive path, and any others are ignored.
        if (register) {
            //everything else goes into extra args
            for (; i < args.length; ++i) {
                //resize the arg array
                String[] temp = new String[extraArgs.length+1];
                System.arraycopy(extraArgs,0,temp,0,extraArgs.length);
                extraArgs = temp;
                //add the extra arg
                extraArgs[extraArgs.length-1] = args[i];
            }
        } else {
            archivePath = args[i++];
        }
        
        if (register) {
            // Register mode needs a key password (-cskpass or -storepass) and also -csjpin.
            if ((cskPass == null && storePass == null) ||
                (csjPin==null)) {
                exitWithError(Messages.getString("DebugTokenRequest.66")); //$NON-NLS-1$
            }
        }
        // Proxy host and port must be given together. Username and password are only accepted
        // along with a host.
        if (proxyHost != null && proxyPort == null) {
            exitWithError(Messages.getString("DebugTokenRequest.67")); //$NON-NLS-1$
        }
        if (proxyHost == null && proxyPort != null) {
            exitWithError(Messages.getString("DebugTokenRequest.68")); //$NON-NLS-1$
        }
        if (proxyHost == null && proxyUsername != null) {
            exitWithError(Messages.getString("DebugTokenRequest.69")); //$NON-NLS-1$
        }        
        if (proxyHost == null && proxyPassword != null) {
            exitWithError(Messages.getString("DebugTokenRequest.70")); //$NON-NLS-1$
        }
    }
    
    void printVersion() {
      System.out.println(Messages.getString("DebugTokenRequest.71")); //$NON-NLS-1$
    }
    
    void printUsage() {
        printVersion();
        System.out.println(Messages.getString("DebugTokenRequest.72")); //$NON-NLS-1$
        System.out.println(Messages.getString("DebugTokenRequest.73")); //$NON-NLS-1$ 
        System.out.println();
        System.out.println(Messages.getString("DebugTokenRequest.74")); //$NON-NLS-1$
        System.out.println(Messages.getString("DebugTokenRequest.189")); //$NON-NLS-1$
        System.out.println(Messages.getString("DebugTokenRequest.188")); //$NON-NLS-1$
        System.out.println(Messages.getString("DebugTokenRequest.76")); //$NON-NLS-1$
        System.out.println(Messages.getString("DebugTokenRequest.75")); //$NON-NLS-1$
        System.out.println(Messages.getString("DebugTokenRequest.77")); //$NON-NLS-1$
        System.out.println(Messages.getString("DebugTokenRequest.78")); //$NON-NLS-1$
        System.out.println();
        System.out.println(Messages.getString("DebugTokenRequest.79")); //$NON-NLS-1$
        System.out.println(Messages.getString("DebugTokenRequest.80")); //$NON-NLS-1$
        System.out.println(Messages.getString("DebugTokenRequest.85")); //$NON-NLS-1$
        System.out.println(Messages.getString("DebugTokenRequest.190")); //$NON-NLS-1$
        System.out.println(Messages.getString("DebugTokenRequest.191")); //$NON-NLS-1$
        System.out.println(Messages.getString("DebugTokenRequest.86")); //$NON-NLS-1$
        System.out.println(Messages.getString("DebugTokenRequest.87")); //$NON-NLS-1$
        System.out.println(Messages.getString("DebugTokenRequest.81")); //$NON-NLS-1$
        System.out.println(Messages.getString("DebugTokenRequest.82")); //$NON-NLS-1$
        System.out.println();
        System.out.println(Messages.getString("DebugTokenRequest.90")); //$NON-NLS-1$
        System.out.println(Messages.getString("DebugTokenRequest.83")); //$NON-NLS-1$
        System.out.println(Messages.getString("DebugTokenRequest.91")); //$NON-NLS-1$
        System.out.println(Messages.getString("DebugTokenRequest.92")); //$NON-NLS-1$
        System.out.println(Messages.getString("DebugTokenRequest.93")); //$NON-NLS-1$
        System.out.println(Messages.getString("DebugTokenRequest.94")); //$NON-NLS-1$
        System.out.println(Messages.getString("DebugTokenRequest.95")); //$NON-NLS-1$
        System.out.println();
        System.out.println(Messages.getString("DebugTokenRequest.96")); //$NON-NLS-1$
        System.out.println(Messages.getString("DebugTokenRequest.97")); //$NON-NLS-1$
        System.out.println("      blackberry-debugtokenrequest -register -storepass rocket11 -csjpin 746398 client-PBDT-7364904417.csj"); //$NON-NLS-1$
        System.out.println();
        System.out.println(Messages.getString("DebugTokenRequest.99")); //$NON-NLS-1$
        System.out.println("      blackberry-debugtokenrequest -storepass rocket11 -devicepin 50F2D211 -devicepin 50E92DDA dt.bar"); //$NON-NLS-1$
        System.out.println();
        System.out.println(Messages.getString("DebugTokenRequest.101")); //$NON-NLS-1$
        System.out.println("      blackberry-debugtokenrequest -verify dt.bar"); //$NON-NLS-1$
        System.out.println();
        cleanup();
        System.exit(0);
    }
    
    /**
     * Forwards the parsed options to BarSigner in register mode. len is counted first and the
     * array is then filled in the same order. Each option adds 2 (flag plus value) and "-register"
     * adds 1.
     */
    void registerWithBarSigner() throws Exception {
        int len = 0;
        len ++; //add 1 for the register flag
        if (verbose) {
          len ++; //add 1 for the verbose flag
        }
        if (cskPass != null) {
            len += 2; //add 2 for cskpass flag and value
        }
        if (dataDir != null) {
            len += 2; //add 2 for dataDir flag and value
        }
        if (keyStorePath != null) {
            len += 2; //add 2 for keystore flag and value
        }
        if (storePass != null) {
            len += 2; //add 2 for storepass flag and value
        }
        if (csjPin != null) {
            len += 2; //add 2 for csjpin flag and value
        }
        if (proxyHost != null) {
            len += 2; //add 2 for flag and value
        }
        if (proxyPort != null) {
            len += 2; //add 2 for flag and value
        }
        if (proxyUsername != null) {
            len += 2; //add 2 for flag and value
        }
        if (proxyPassword != null) {
            len += 2; //add 2 for flag and value
        }
        if (pubKeysPath != null) {
            len += 2; //add 2 for pubkeys flag and value
        }
        // In register mode, all positional arguments collected by parseArgs are passed through
        // unchanged, after the options.
        len += extraArgs.length;
        String[] args = new String[len];
        int index = 0;
        args[index++] = "-register"; //$NON-NLS-1$
        if (verbose) {
            args[index++] = "-verbose"; //$NON-NLS-1$
        }
        if (cskPass != null) {
            args[index++] = "-cskpass"; //$NON-NLS-1$
            args[index++] = new String(cskPass);
        }
        if (dataDir != null) {
            args[index++] = "-dataDir"; //$NON-NLS-1$
            args[index++] = new String(dataDir);
        }
        if (keyStorePath != null) {
            args[index++] = "-keystore"; //$NON-NLS-1$
            args[index++] = keyStorePath;
        }
        if (storePass != null) {
            args[index++] = "-storepass"; //$NON-NLS-1$
            args[index++] = new String(storePass);
        }
        if (csjPin != null) {
            args[index++] = "-csjpin"; //$NON-NLS-1$
            args[index++] = new String(csjPin);
        }
        if (proxyHost != null) {
            args[index++] = "-proxyhost"; //$NON-NLS-1$
            args[index++] = new String(proxyHost);
        }
        if (proxyPort != null) {
            args[index++] = "-proxyport"; //$NON-NLS-1$
            args[index++] = new String(proxyPort);
        }
        if (proxyUsername != null) {
            args[index++] = "-proxyusername"; //$NON-NLS-1$
            args[index++] = new String(proxyUsername);
        }
        if (proxyPassword != null) {
            args[index++] = "-proxypassword"; //$NON-NLS-1$
            args[index++] = new String(proxyPassword);
        }
        if (pubKeysPath != null) {
            args[index++] = "-pubkeys"; //$NON-NLS-1$
            args[index++] = new String(pubKeysPath);
        }
        for (int i=0; i < extraArgs.length; ++i) {
            args[index++] = extraArgs[i];
        }
        // Status 0 from BarSigner means success and falls through. A non-zero status exits with
        // that same status. Any other exception exits with 1. Passwords are wiped before every
        // exit.
        SecurityManager securityManager = installSecurityManager();
        try {
            BarSigner.main(args);
        } catch (ExitException e) {
            int status = Integer.parseInt(e.statusString(), 10);
            if (status != 0) {
                cleanup();
                // The original manager must be back in place before System.exit. Otherwise the
                // interceptor would throw ExitException here instead of ending the process.
                restoreSecurityManager(securityManager);
                System.exit(status);
            }
        } catch (Exception e) {
            cleanup();
            restoreSecurityManager(securityManager);
            System.exit(1);
        } finally {
            restoreSecurityManager(securityManager);
        }
    }

    void runRegister() throws Exception {
        registerWithBarSigner();
    }

    /**
     * Same counting rule as registerWithBarSigner, but it ends with "-suppress", "1" and the
     * archive path, which adds 3 to len.
     */
    void verifyWithBarSigner() throws Exception {
        int len = 0;
        len ++; //add 1 for the verify flag
        if (verbose) {
            len ++; //add 1 for the verbose flag
        }
        if (cskPass != null) {
            len += 2; //add 2 for cskpass flag and value
        }
        if (dataDir != null) {
            len += 2; //add 2 for dataDir flag and value
        }
        if (keyStorePath != null) {
            len += 2; //add 2 for keystore flag and value
        }
        if (storePass != null) {
            len += 2; //add 2 for storepass flag and value
        }
        if (proxyHost != null) {
            len += 2; //add 2 for flag and value
        }
        if (proxyPort != null) {
            len += 2; //add 2 for flag and value
        }
        if (proxyUsername != null) {
            len += 2; //add 2 for flag and value
        }
        if (proxyPassword != null) {
            len += 2; //add 2 for flag and value
        }
		if (pubKeysPath != null) {
            // -pubkeysflag and value
            len += 2; 
        }
        // -suppress level argument and archivepath
        len += 3;
        String[] args = new String[len];
        int index = 0;
        args[index++] = "-verify"; //$NON-NLS-1$
        if (verbose) {
            args[index++] = "-verbose"; //$NON-NLS-1$
        }
        if (cskPass != null) {
            args[index++] = "-cskpass"; //$NON-NLS-1$
            args[index++] = new String(cskPass);
        }
        if (dataDir != null) {
            args[index++] = "-dataDir"; //$NON-NLS-1$
            args[index++] = new String(dataDir);
        }
        if (keyStorePath != null) {
            args[index++] = "-keystore"; //$NON-NLS-1$
            args[index++] = keyStorePath;
        }
        if (storePass != null) {
            args[index++] = "-storepass"; //$NON-NLS-1$
            args[index++] = new String(storePass);
        }
        if (proxyHost != null) {
            args[index++] = "-proxyhost"; //$NON-NLS-1$
            args[index++] = new String(proxyHost);
        }
        if (proxyPort != null) {
            args[index++] = "-proxyport"; //$NON-NLS-1$
            args[index++] = new String(proxyPort);
        }
        if (proxyUsername != null) {
            args[index++] = "-proxyusername"; //$NON-NLS-1$
            args[index++] = new String(proxyUsername);
        }
        if (proxyPassword != null) {
            args[index++] = "-proxypassword"; //$NON-NLS-1$
            args[index++] = new String(proxyPassword);
        }
		if (pubKeysPath != null) {
            args[index++] = "-pubkeys"; //$NON-NLS-1$
            args[index++] = new String(pubKeysPath);
        }
        args[index++] = "-suppress"; //$NON-NLS-1$ 
        args[index++] = "1"; //$NON-NLS-1$
        args[index++] = archivePath;
        SecurityManager securityManager = installSecurityManager();
        try {
            BarSigner.main(args);
        } catch (ExitException e) {
            int status = Integer.parseInt(e.statusString(), 10);
            if (status != 0) {
                cleanup();
                restoreSecurityManager(securityManager);
                System.exit(status);
            }
        } catch (Exception e) {
            cleanup();
            restoreSecurityManager(securityManager);
            System.exit(1);
        } finally {
            restoreSecurityManager(securityManager);
        }
    }
    
    /**
     * Prints the issue date, the expiry date and the device ids from the archive's manifest, then
     * runs BarSigner verification on the same archive.
     */
    void printTokenInfo() throws Exception {
        IManifest manifest = BarLibrary.createBarFromArchive(new File(archivePath)).getManifest();
        
        //fields from the manifest
        String issueDate = manifest.getAttributeValue("Package-Issue-Date"); //$NON-NLS-1$
        String expiryDate = manifest.getAttributeValue("Debug-Token-Expiry-Date"); //$NON-NLS-1$
        String devIDs = manifest.getAttributeValue("Debug-Token-Device-Id"); //$NON-NLS-1$
        
        // The manifest dates end in a literal 'Z'. The "UTC" appended below fills the pattern's
        // trailing zone field. Example: "2011-01-01T00:00:00Z" + "UTC".
        SimpleDateFormat dateFormat = 
		    new SimpleDateFormat ("yyyy-MM-dd'T'HH:mm:ss'Z'Z");  //$NON-NLS-1$

        String issuedStr = null;
        String expiryStr = null;
        boolean expired = false;
        try {
            Date now = new Date();   // Now
            // If either date fails to parse, the rest of this block is skipped. The date strings
            // that were not set print as null, and expired stays false.
            Date issued = dateFormat.parse(issueDate+"UTC");  //$NON-NLS-1$
            issuedStr = DateFormat.getDateTimeInstance(
                DateFormat.LONG,DateFormat.LONG).format(issued);
            Date expiry = dateFormat.parse(expiryDate+"UTC");  //$NON-NLS-1$
            expiryStr = DateFormat.getDateTimeInstance(
                DateFormat.LONG,DateFormat.LONG).format(expiry);
            if (now.after(expiry))
              {
                expired = true;
              }
        } catch (Exception e) {
            //ignore if problems printing time and date
        }
        
        //print the collected information
        System.out.println();
        System.out.println(Messages.getString("DebugTokenRequest.129") + issuedStr); //$NON-NLS-1$
        if (expired)
          {
            System.out.println(Messages.getString("DebugTokenRequest.130") + expiryStr //$NON-NLS-1$
                                    + " " + Messages.getString("DebugTokenRequest.132")); //$NON-NLS-1$ //$NON-NLS-2$
          }
        else
          {
            System.out.println(Messages.getString("DebugTokenRequest.130") + expiryStr); //$NON-NLS-1$
          }
        System.out.println(Messages.getString("DebugTokenRequest.134")); //$NON-NLS-1$
        //print each device id from the comma separated list
        StringTokenizer st = new StringTokenizer(devIDs, ","); //$NON-NLS-1$
        // The device ids are printed one per line, in the order stored in the comma-separated
        // manifest attribute.
        while (st.hasMoreTokens()) {
            String devID = st.nextToken();
            System.out.println(INDENT + devID);
        }
        System.out.println();
        // Verification runs after the information is printed, so the fields still show even if the
        // signatures fail to verify.
        verifyWithBarSigner();
        System.out.println(Messages.getString("DebugTokenRequest.1") +
            Messages.getString("DebugTokenRequest.136")); //$NON-NLS-1$
    }
    
    /**
     * Packages the folder into archivePath with BarPackager. Exit statuses are handled the same
     * way as for BarSigner.
     */
    void packageMetafolder(File folderpath) throws Exception {
        String[] args = new String[3];
        
        // Command line options
        args[0] = "-metafolder"; //$NON-NLS-1$
        args[1] = folderpath.toString();
        args[2] = archivePath;
        
        SecurityManager securityManager = installSecurityManager();
        try {
            BarPackager.main(args);
        } catch (ExitException e) {
            int status = Integer.parseInt(e.statusString(), 10);
            if (status != 0) {
                deleteRecursively(folderpath);
                cleanup();
                restoreSecurityManager(securityManager);
                System.exit(status);
            }
        } catch (Exception e) {
            deleteRecursively(folderpath);
            cleanup();
            restoreSecurityManager(securityManager);
            System.exit(1);
        } finally {
            restoreSecurityManager(securityManager);
        }
    }

    
    /**
     * Signs the packaged archive twice, first as PBDT and then as the author key. If either pass
     * fails, the archive is deleted, so no half-signed token stays at archivePath.
     */
    void signArchive() throws Exception {
        //sign first with the PBDT key, then with the author key
        int len = 0;
        if (verbose) {
          len ++; //add 1 for the verbose flag
        }
        if (cskPass != null) {
            len += 2; //add 2 for cskpass flag and value
        }
        if (dataDir != null) {
          len += 2; //add 2 for dataDir flag and value
        }
        if (keyStorePath != null) {
          len += 2; //add 2 for keystore flag and value
        }
        if (storePass != null) {
          len += 2; //add 2 for storepass flag and value
        }
        if (proxyHost != null) {
          len += 2; //add 2 for flag and value
        }
        if (proxyPort != null) {
          len += 2; //add 2 for flag and value
        }
        if (proxyUsername != null) {
            len += 2; //add 2 for flag and value
        }
        if (proxyPassword != null) {
            len += 2; //add 2 for flag and value
        }
		if (pubKeysPath != null) {
            len += 2; //add 2 for flag and value
        }
        //suppress, suppress level, barfile name and sign type
        len += 4;
        
        // len must equal the number of entries written below: 2 for each present option, plus 4
        // for "-suppress", its level, the archive path and the signing type. A mismatch overruns
        // the array or leaves null entries.
        String[] args = new String[len];
        int index = 0;
        if (verbose) {
          args[index++] = "-verbose"; //$NON-NLS-1$
        }
        if (cskPass != null) {
          args[index++] = "-cskpass"; //$NON-NLS-1$
          args[index++] = new String(cskPass);
        }
        if (dataDir != null) {
          args[index++] = "-dataDir"; //$NON-NLS-1$
          args[index++] = new String(dataDir); 
        }
        if (keyStorePath != null) {
          args[index++] = "-keystore"; //$NON-NLS-1$
          args[index++] = keyStorePath;
        }
        if (storePass != null) {
          args[index++] = "-storepass"; //$NON-NLS-1$
          args[index++] = new String(storePass);
        }
        if (proxyHost != null) {
          args[index++] = "-proxyhost"; //$NON-NLS-1$
          args[index++] = new String(proxyHost);
        }
        if (proxyPort != null) {
          args[index++] = "-proxyport"; //$NON-NLS-1$
          args[index++] = new String(proxyPort);
        }
        if (proxyUsername != null) {
            args[index++] = "-proxyusername"; //$NON-NLS-1$
            args[index++] = new String(proxyUsername);
        }
        if (proxyPassword != null) {
            args[index++] = "-proxypassword"; //$NON-NLS-1$
            args[index++] = new String(proxyPassword);
        }
		if (pubKeysPath != null) {
            args[index++] = "-pubkeys"; //$NON-NLS-1$
            args[index++] = new String(pubKeysPath);
        }
        args[index++] = "-suppress";
        args[index++] = "1";
        args[index++] = archivePath;
        // The signing type must stay the last entry, and the suppress level must stay two entries
        // before it. The second pass rewrites these slots by position.
        args[index] = PBDT_TYPE; //PBDT type is used for the first signing
        
        SecurityManager securityManager = installSecurityManager();
        try {
            BarSigner.main(args);
        } catch (ExitException e) {
            int status = Integer.parseInt(e.statusString(), 10);
            if (status != 0) {
                //delete archive file
                deleteArchiveFile();
                cleanup();
                restoreSecurityManager(securityManager);
                System.exit(status);
            }
        } catch (Exception e) {
            // Removes the partly signed archive before exiting.
            deleteArchiveFile();
            cleanup();
            restoreSecurityManager(securityManager);
            System.exit(1);
        } finally {
            restoreSecurityManager(securityManager);
        }
        
        // Second signing pass, reusing the same array. Its last entry becomes the author key type,
        // and the suppress level two entries back becomes "2". Example tail:
        // "-suppress","1",archivePath,"PBDT" becomes "-suppress","2",archivePath,"author".
        args[index] = AUTHOR_KEY; //get another signature on the token
        //two entries back is the suppress level argument
        args[index-2] = "2";
        
        securityManager = installSecurityManager();
        try {
            BarSigner.main(args);
        } catch (ExitException e) {
            int status = Integer.parseInt(e.statusString(), 10);
            if (status != 0) {
                //delete archive file
                deleteArchiveFile();
                cleanup();
                restoreSecurityManager(securityManager);
                System.exit(status);
            }
        } catch (Exception e) {
            deleteArchiveFile();
            cleanup();
            restoreSecurityManager(securityManager);
            System.exit(1);
        } finally {
            restoreSecurityManager(securityManager);
        }
    }

    void deleteArchiveFile() {
        deleteBarFile(new File(archivePath));
    }
    
    /**
     * Order matters. The keystore is loaded and the author checked before the manifest is built,
     * because the manifest needs the certificate's common name. Packaging must finish before
     * signing.
     */
    void buildDebugToken() throws Exception {
        //get the authorID for the Manifest from the author cert
        loadKeystore();
        // loadKeystore must run first, because checkAuthor reads pkcs12 and certificates.
        checkAuthor(AUTHOR_KEY);
        //now that we're sure that the keystore is valid with the appropriate
        //key we can get the CN from the certificate to build the MANIFEST
        
        String authorName = getCommonName(certificates[0]);
        // Uses the first certificate in the keystore. A missing common name ends the tool.
        if (authorName==null) {
            exitWithError(Messages.getString("DebugTokenRequest.150")); //$NON-NLS-1$
        }
        
        StringBuffer devIdsStr = new StringBuffer();
        
        //Build device id string list
        boolean first = true;
        
        // The ids are joined with commas and no spaces, in the order they were given.
        // BigInteger.toString gives the decimal form, so upper-casing leaves the digits unchanged.
        // Example: 31,32.
        Iterator iterator = deviceIds.iterator();
        while(iterator.hasNext()) {
            
            if (first) 
                first=false;
            else 
                devIdsStr.append(",");                   
            devIdsStr.append(iterator.next().toString().toUpperCase());
        }
        
        // Three sections in order: archive attributes, package attributes, and token attributes
        // with the device id list.
        IManifest manifestFile = new Manifest();
        
        //archive level attributes
        ISection section = new Section();
        section.addAttribute(new Attribute("Archive-Manifest-Version", "1.2"));
        section.addAttribute(new Attribute("Archive-Created-By",
                    "RIM DebugTokenRequest Tool 1.0"));
        manifestFile.addSection(section);                              
        
        //section that contains package level attributes
        section = new Section();
        section.addAttribute(new Attribute("Package-Author", authorName));
        //dummy values for the ids and version
        section.addAttribute(new Attribute("Package-Author-Id",
                                           "000000000000000000000000000"));
        section.addAttribute(new Attribute("Package-Name",
                                           "debug.token"));
        section.addAttribute(new Attribute("Package-Id", 
                                           "000000000000000000000000000"));
        section.addAttribute(new Attribute("Package-Version", "0.0.0.1")); 
        section.addAttribute(new Attribute("Package-Version-Id",
                                           "000000000000000000000000000"));
        section.addAttribute(new Attribute("Package-Type", "debug-token"));
        //dummy issue date value
        section.addAttribute(new Attribute("Package-Issue-Date",
                                           "2011-01-01T00:00:00Z"));
        manifestFile.addSection(section);
        
        //token system actions and expiry dates
        section = new Section();
        section.addAttribute(new Attribute("Debug-Token-System-Actions", "action"));
        //dummy expiry date
        section.addAttribute(new Attribute("Debug-Token-Expiry-Date",
                                           "2011-01-01T00:00:00Z"));
        section.addAttribute(new Attribute("Debug-Token-Device-Id",
                                           devIdsStr.toString()));
        manifestFile.addSection(section);
        
        //create a metafolder for packaging
        File folderpath = createTempDir();
        // createTempDir returns null when the folder cannot be made. exitWithError does not
        // return.
        if (folderpath == null) {
            exitWithError(Messages.getString("DebugTokenRequest.169")); //$NON-NLS-1$
        }
        
        //Output the current Manifest to an OutputStreamWriter
        ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
        // The manifest is written to memory first, so its line endings can be changed to CRLF
        // before it reaches the disk.
        OutputStreamWriter writer = new OutputStreamWriter(byteOut, StandardCharsets.UTF_8);
        manifestFile.write(writer);
        writer.flush();
        
        //Update the file with proper carriage returns.
        byte[] data = addCarriageReturns(byteOut.toByteArray());
        
        File mf = new File(folderpath.toString() + File.separator + MANIFEST_FILE_NAME);
        FileOutputStream out = null;
        try {
            out = new FileOutputStream (mf);
            out.write(data);
        } catch (IOException e) {
            deleteRecursively(folderpath);
            exitWithError(Messages.getString("DebugTokenRequest.170") + mf.toString()); //$NON-NLS-1$
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (Exception e) {}
            }
        }
            
        // An earlier .bar file at this path is deleted first, so the existence check after
        // packaging only passes if BarPackager wrote a new file.
        File f = new File(archivePath);
        
        //attempt to delete prior .bar file with the same name as one 
        //that's about to be created
        deleteBarFile(f);
        
        //package the metafolder into the archive
        packageMetafolder(folderpath);
        
        // The temporary folder is only needed for packaging. It is removed before signing, which
        // works on the archive alone.
        if (!f.exists()) {
            deleteRecursively(folderpath);
            exitWithError(Messages.getString("DebugTokenRequest.170") + archivePath); //$NON-NLS-1$
        }
        
        // Delete the temporary directory.
        deleteRecursively(folderpath);

		//sign the bar file
        signArchive();

        System.out.println(Messages.getString("DebugTokenRequest.1") +
            Messages.getString("DebugTokenRequest.172")); //$NON-NLS-1$
    }
    
    /**
     * Loads the PKCS12 keystore given by keyStorePath.
     * <br>
     * The store password is verified, then the private key and the
     * certificates are decrypted.
     */
    private void loadKeystore() {
        
        // Lookup order when no keystore is given: author.p12 in BarSigner's local storage
        // directory, then .keystore in the user's home directory. If neither exists, the first
        // path is kept and decoding it fails below.
        if (keyStorePath == null) {
            //if no keystore was specified, check our default location
            keyStorePath = BarSigner.getLocalStorageDir() + File.separator + "author.p12"; //$NON-NLS-1$
            //check to see if we need to use the default JDK keystore
            if (!(new File(keyStorePath).isFile())) {
                //check the default JDK keystore
                String fkeyStorePath = 
                    System.getProperty("user.home") + File.separator + ".keystore"; //$NON-NLS-1$ //$NON-NLS-2$
                if ((new File(fkeyStorePath).isFile())) {
                    //message using the default if no keystore was specified
                    System.out.println (
                        MessageFormat.format(Messages.getString("DebugTokenRequest.185")  //$NON-NLS-1$
                                            + Messages.getString("DebugTokenRequest.186"), //$NON-NLS-1$
                                            fkeyStorePath,keyStorePath));  
                    keyStorePath = fkeyStorePath;
                }
            }
        }
        
        char[] keyStorePassword = storePass;
            
        //ensure that the key store password is initialized
        if (keyStorePassword == null) {
            // With no -storepass, an empty password is used, so the MAC check and decryption still
            // get a non-null array.
            keyStorePassword = new char[0];
        }
        
        //acquire the key store        
        try {
            PFX pfx = new PFX();
            pfx.decode(keyStorePath, 2);
            
            // The MAC is checked before anything is decrypted. A wrong password is reported with
            // its own message, not as a decryption failure.
            pkcs12 = new PKCS12(pfx);
            //verify the store password
            if (!pkcs12.verifyMac(new PKCS12PasswordKey(keyStorePassword))) {
                throw new RuntimeException(Messages.getString("DebugTokenRequest.2")); //$NON-NLS-1$
            }
            //decrypt private key
            pkcs12.decryptKey(keyStorePassword);
            //decrypt the certificates
            pkcs12.decryptCerts(keyStorePassword);
        } catch (IOException e) {
            throw new RuntimeException(Messages.getString("DebugTokenRequest.178") //$NON-NLS-1$
                + e.getMessage()); 
        } catch (InvalidKeyException e) {
            throw new RuntimeException(Messages.getString("DebugTokenRequest.178") //$NON-NLS-1$
                + e.getMessage());     
        }
        // Set only after decryption succeeds. checkAuthor and buildDebugToken depend on it.
        certificates = pkcs12.getCertificates();
    }
    
    /**
     * Checks that author is the user id described in the pkcs12 formated 
     * keystore. <br>
     * This method compares the user id value in the pkcs12 formated keystore to
     * the authorName value given.  If they are equal this method returns,
     * else the tool exits with an error.
     * @param authorName the expected user id
     */
    private void checkAuthor(String authorName) {
        
        //default value for the user id.  In case we can't find one in the keystore
        //we can at least use this
        String userId = "1"; //$NON-NLS-1$
        
        //a list of all the known attributes     
        IgnorableAttributes attributes = pkcs12.getKeyAttributes();        
        //cycle through the list of attributes looking for the certicatate's alias
        for (int i=0;i<attributes.size();i++) {
            // Looks for the PKCS#9 friendlyName attribute (OID 1.2.840.113549.1.9.20) on the key
            // and takes its first value as the alias. If it is absent, userId stays "1".
            AsnSequence asnSequence = (AsnSequence)attributes.getValue(i);
            AsnObjectId oid =(AsnObjectId) asnSequence.getValue(0);
            if (oid.getValue().equals("1.2.840.113549.1.9.20")) { //$NON-NLS-1$
                AsnSetOfAny asnSet = (AsnSetOfAny) asnSequence.getValue(1);
                AsnString userIdVal = (AsnString) asnSet.getValue(0);
                userId = userIdVal.getValue();
                break;
            }
        }
        
        //certificates should have been de-referenced in the loadKeystore method
        if (certificates == null || certificates.length < 1 || !userId.equalsIgnoreCase(authorName)) {
            // Exits unless at least one certificate was loaded and the alias matches authorName,
            // ignoring case.
            exitWithError(new MessageFormat(Messages.getString("DebugTokenRequest.177")) //$NON-NLS-1$
                .format(new Object[] {authorName,authorName}));
        }
    }
    
    /**
    * Extracts the common name from a <c>Certificate</c>'s subject.
     * 
     * @param certificate the <c>Certificate</c> with a subject
     * @return the common name, or null if not found
     */
    static String getCommonName(Certificate certificate) {
        // Returns the first common name found, walking the subject's RDNs in order. Returns null
        // if there is none.
        RDNSequence rds = certificate.getSubjectName().getRDNSequence();
        for (int i = 0; i < rds.size(); ++i) {
            RelativeDistinguishedName rdn = 
               (RelativeDistinguishedName) rds.getValue(i);
            for (int j = 0; j < rdn.size(); ++j) {
                AttributeTypeAndValue atav = 
                    (AttributeTypeAndValue) rdn.getValue(j);
                for (int k = 0; k < atav.size(); ++k) {
                    AsnObject ao = atav.getValue(k);
                    if (ao instanceof X520CommonName) {
                        return ((X520CommonName) ao).getValue();
                    }
                }
            }
        }
        return null;
    }

    /**
    * Creates a uniquely named temporary directory.
     * 
     * @return a reference to the temporary directory, or null if it could not be created
     */
    public static File createTempDir()
    {
        // Draws random UUID names until one does not exist yet in the system temp directory.
        // Returns null if mkdirs fails.
        File baseDir = new File(System.getProperty("java.io.tmpdir")); //$NON-NLS-1$
        File tempDir;

        do 
        {
            String baseName = UUID.randomUUID().toString();
            tempDir = new File(baseDir, baseName);
        }
        while (tempDir.exists());

        if (tempDir.mkdirs()) 
        {
            return tempDir;
        }

        return null;
    }

    /**
    * Deletes a provided .bar file.
     * 
     * @param inputFile the destination .bar file
     */
    static void deleteBarFile(File inputFile) {
        if (!inputFile.exists())
            return;
        // Deletes only regular files whose name ends in ".bar", matching case exactly. Directories
        // and other files are left in place.
        if (!inputFile.isDirectory() && 
                inputFile.getName().endsWith(".bar")) {
            inputFile.delete();
        }
    }
    
    /**
    * Deletes a metafolder and all of its contents when the folder is created
    * for a temporary reason.
     * 
     * @param inputFile the metafolder
     */
    static void deleteRecursively(File inputFile) {
        
        // Children are deleted first, because a directory must be empty before delete succeeds.
        if (inputFile.isDirectory()) {
            File[] files = inputFile.listFiles();
            for(File f : files) {
                deleteRecursively(f);
            }            
        }
        inputFile.delete();
    }
	
    /**
     * Never returns. It prints the message, wipes the passwords and exits with status 1. Callers
     * rely on this instead of returning after an error.
     */
    private void exitWithError (String errorMessage) {
		System.out.println(Messages.getString("DebugTokenRequest.184") + errorMessage); //$NON-NLS-1$
        cleanup();
		System.exit(1);
	}
    
    /**
     * Returns the manager that was active before. Pass that value to restoreSecurityManager, or
     * exits stay intercepted after the call.
     */
    public SecurityManager installSecurityManager() {
      SecurityManager securityManager = System.getSecurityManager();
        System.setSecurityManager(new ExitInterceptor());
        return securityManager;
    }

    public static void restoreSecurityManager(SecurityManager securityManager) {
        System.setSecurityManager(securityManager);
    }

    /**
     * Modifies the manifest file with proper carriage returns.
     * Every line feed not already preceded by a carriage return
     * gets one inserted before it.
     * @param original The original file with only line feeds.
     * @return The updated file with carriage returns and line feeds.
     */
    private static byte[] addCarriageReturns(byte[] original) {
        // Two passes: the first counts the missing CRs so the result can be sized exactly, and the
        // second copies. Example: "a\nb\r\n" (5 bytes) becomes "a\r\nb\r\n" (6 bytes).
        int count = 0;
        for (int i = 0; i < original.length; i++) {
            if (original[i] == '\n') {
                // The i == 0 test avoids reading index -1 when the data starts with a line feed.
                if (i == 0 || original[i - 1] != '\r') {
                    count++;
                }
            }
        }
        byte[] result = new byte[original.length + count];
        int index = 0;
        for (int i = 0; i < original.length; i++) {
            if (original[i] == '\n') {
                if (i == 0 || original[i - 1] != '\r') {
                    result[index++] = '\r';
                }
            }
            result[index++] = original[i];
        }
        return result;
    }
    
    /**
     * Turns System.exit calls made inside BarSigner.main and BarPackager.main into ExitException,
     * so this tool keeps running after them. Both permission checks allow everything, so
     * installing it blocks nothing else.
     */
    private static class ExitInterceptor extends SecurityManager {
        public void checkPermission( Permission perm ) {
            // allow anything.
        }

        public void checkPermission( Permission perm, Object context ) {
            // allow anything.
        }

        @Override
        public void checkExit(int status)
        {
            // The superclass check goes through checkPermission, which allows everything here.
            // This call therefore never throws, and the status handling below always runs.
            super.checkExit(status);

            // Status 2 ends the process for real. The interceptor is removed first, so this
            // System.exit call is not intercepted a second time. Any other status, including 0,
            // becomes an ExitException for the caller to inspect.
            if (status == 2) {
                //status 2 is let through as a real exit
                System.setSecurityManager(null);
                System.exit(status);
            } else {
                throw new ExitException(status);
            }
        }

    }
    /**
     * Carries the status passed to System.exit. Callers parse statusString() back to an int, so
     * statusString() must stay a plain base-10 rendering of status.
     */
    private static class ExitException extends SecurityException {
        public final int status;
        public ExitException( int status ) {
            this.status = status;
        }
        public String statusString() {
            return Integer.toString(status);
        }
    }
}
