/*
 * Reads and writes bitmaps as JPEG files, encrypting with the CryptoUtil key for the root
 * directory when the file is under SD_CARD_DIR and is_encrypted is set. getImage and saveImage use
 * this same test, so a file saved with one flag value reads back correctly with the same flag.
 */
package com.dalvivo.actibook.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.dalvivo.actibook.util.crypto.AESEncrypter;
import com.dalvivo.actibook.util.crypto.CryptoUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class JPEGFileCache {
    static String TAG = "JPEGFileCache.java";

    /**
     * Returns null when the file is missing, cannot be decoded, or decoding runs out of memory.
     */
    public static Bitmap getImage(String file_path, BitmapFactory.Options mOpt, String root_directory, boolean is_encrypted) {
        Bitmap       bmp       = null;
        File         f         = new File( file_path );
        BitmapFactory.Options get_option=null;

        if( ! f.exists() ){
            Log.w("cache", "file cache don't hit!");
        }
        else {

            try {
                get_option = new BitmapFactory.Options();
                get_option.inPreferredConfig = Bitmap.Config.RGB_565;
                get_option.inPurgeable = true;

                // Unlike FileCache.getImage, neither a null root_directory nor a "/system/" path
                // turns decryption off here.
                if ( file_path.startsWith(Storage.SD_CARD_DIR) && is_encrypted == true) {
                    //  decrypt
                    AESEncrypter aes         = CryptoUtil.getEncrypter(root_directory);
                    InputStream uis          = new FileInputStream(f);
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    aes.decrypt(uis, baos);
                    uis.close();
                    // The decrypted bytes are decoded with default options; get_option applies
                    // only to the plain branch.
                    bmp = BitmapFactory.decodeByteArray(baos.toByteArray(),0, baos.size());
                    baos.close();
                    if (bmp == null) {
                        Log.e("error", "FileCache.getImage:" + file_path);
                    }
                }
                else {
                    // A null result from decodeFile makes copy throw, and the handler returns
                    // null; the copy is a mutable RGB_565 bitmap.
                    bmp = BitmapFactory.decodeFile(f.getPath(), get_option).copy(Bitmap.Config.RGB_565, true);
                }
                Log.w("cache", "file cache hit!");
            }
            catch (OutOfMemoryError e){
                DebugUtil.writeLog(TAG,e.getMessage());
                bmp = null;
            }
            catch (Exception e) {
                Log.e("error", "FileCache.getImage:" + file_path + ":" + e.getMessage());
                e.printStackTrace();
                bmp = null;
            }
        }
        return bmp;
    }

    /**
     * The bitmap is re-compressed as JPEG before saving. Encryption applies only under SD_CARD_DIR
     * with is_encrypted set, matching getImage. Failures are only logged; a partial file is removed.
     */
    public static void saveImage(String file_path, Bitmap img, String root_directory, boolean is_encrypted) {
        File f = new File( file_path );
        OutputStream os = null;
        try {
            byte[] bitmap_data = BitmapUtil.bmp2data( img, Bitmap.CompressFormat.JPEG );
            os = new FileOutputStream(f);

            if ( file_path.startsWith(Storage.SD_CARD_DIR) && is_encrypted == true) {
                InputStream uis = new ByteArrayInputStream(bitmap_data);
                AESEncrypter aes = CryptoUtil.getEncrypter(root_directory);
                aes.encrypt(uis, os);
                uis.close();
            }
            else {
                os.write(bitmap_data);
            }
            os.close();
        }
        catch (Exception e) {
         Log.e("error", "FileCache.saveImage:"+file_path+":"+e.toString());
         if (os != null) {
             try { os.close(); } catch (Exception ignored) { }
             f.delete();
         }
        }
    }
}
