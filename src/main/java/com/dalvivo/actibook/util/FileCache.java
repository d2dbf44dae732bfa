/*
 * Caches book files on local storage and reads them back, optionally AES-encrypting them with the
 * CryptoUtil key for the book's root directory. Paths containing "/system/" get their extension
 * swapped: a file asked for as ".png" lives on disk as ".dat", is written first as ".tmp", and
 * some link saves use ".data". The stream-saving methods store such files unencrypted. Readers and
 * writers must apply the same path mapping and the same encryption test, or a reader misses the
 * file or decrypts plain bytes. Downloads use a plain Apache HttpClient GET, and only status 200
 * counts as success.
 */
package com.dalvivo.actibook.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.dalvivo.actibook.entity.Page;
import com.dalvivo.actibook.service.asynctask.SystemFileDownloadTask;
import com.dalvivo.actibook.util.crypto.AESEncrypter;
import com.dalvivo.actibook.util.crypto.CryptoUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URI;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class FileCache {

	/**
	 * Opens the ".dat"-mapped path and returns its descriptor, or null when opening fails. The
	 * stream is not closed here, and the descriptor is valid only while that stream is open.
	 */
	public static FileDescriptor getFileDescriptor(String system_path,String cache_path,String root_directory){
		String replace_cache_path = FileCache.replaceSystemFileName(system_path);
    	FileInputStream f = null;
    	FileDescriptor fd = null;

    	try {
    		f = new FileInputStream(replace_cache_path);
    		fd = f.getFD();
		}
    	catch (Exception e) {
			e.printStackTrace();
		}

		return fd;

	}


	/**
	 * Reads the path exactly as given, with no ".dat" mapping, and returns null when the file is
	 * missing or cannot be decoded.
	 */
	public static Bitmap getImage(String path,BitmapFactory.Options mOpt, String root_directory,boolean is_encrypted){
		File       f             = new File(path);
		Bitmap     bmp           = null;

		if(! f.exists()){
			Log.w("cache", "file cache don't hit!");
		}
		else{
			try {

				BitmapFactory.Options get_option  = new BitmapFactory.Options();
				// The plain branch decodes as RGB_565 and then copies into a mutable bitmap; the
				// decrypted branch decodes with default options.
				get_option.inPreferredConfig      = Bitmap.Config.RGB_565;
				get_option.inPurgeable            = true;

				// Matches the encryption test in saveInputStream, so only files that method would
				// encrypt are decrypted. The whole file is decrypted into memory before decoding.
				if( path.startsWith(Storage.SD_CARD_DIR) &&  is_encrypted == true && root_directory != null && !isSystemFile(path)){
					//   decrypt
		    		AESEncrypter aes = CryptoUtil.getEncrypter(root_directory);
					InputStream uis = new FileInputStream(f);
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					aes.decrypt(uis, baos);
					uis.close();
					bmp = BitmapFactory.decodeByteArray(baos.toByteArray(),0, baos.size());
					baos.close();
					if(bmp==null){
						Log.e("error", "FileCache.getImage:"+path);
					}
				}
				else{
					// If decodeFile returns null, copy throws and the handler below returns null.
					bmp=BitmapFactory.decodeFile(f.getPath(), get_option).copy(Bitmap.Config.RGB_565, true);
				}
				Log.w("cache", "file cache hit!");
			} catch (Exception e) {
				Log.e("error", "FileCache.getImage:"+path+":"+e.getMessage());
				e.printStackTrace();
				bmp = null;
			}
		}
		return bmp;
	}

	/**
	 * Returns plain bytes from the ".dat"-mapped path, or null when the file is missing or reading
	 * fails. The caller owns the returned stream; encrypted content is fully decrypted into heap
	 * first.
	 */
	public static InputStream getInputStream(String path,  String root_directory,boolean is_encrypted){
		path = FileCache.replaceSystemFileName(path);
		File       f             = new File(path);
		InputStream piped_in     = null;

		if(! f.exists()){
			Log.w("cache", "file cache don't hit!");
		}
		else{
			try {
				// System files, and files saved without a key, are skipped here because every save
				// method writes them unencrypted.
				if( path.startsWith(Storage.SD_CARD_DIR) &&  is_encrypted == true && root_directory != null && !isSystemFile(path)){
					//   decrypt
		    		AESEncrypter aes = CryptoUtil.getEncrypter(root_directory);
					InputStream uis = new FileInputStream(f);
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					aes.decrypt(uis, baos);
					uis.close();
					piped_in = new ByteArrayInputStream(baos.toByteArray());
				}
				else{
						piped_in = new FileInputStream(f);
				}
				Log.w("cache", "file cache hit!");
			} catch (Exception e) {
				Log.e("error", "FileCache:"+path);
				e.printStackTrace();
				piped_in = null;
			}
		}
		return piped_in;
	}

	/**
	 * Throws when reading, encrypting or writing fails; the partial file is removed and the input
	 * closed first, so it is never reported as cached and no caller leaves the stream open.
	 */
	public static void saveInputStream(String path,InputStream img,String root_directory,boolean is_encrypted) throws IOException{
		// Tests for a leftover ".tmp" sibling but deletes the file at the given path, e.g.
		// "book/system/a.png" when "book/system/a.tmp" exists.
		if(isSystemTmpFileExists(path)){
			File delete_file = new File(path);
			delete_file.delete();
		}
		// System files are written under ".tmp" and renamed to ".dat" only after the write
		// completes, so isExists and getInputStream do not see a half-written file.
		path = FileCache.replaceUnDownloadedSystemFileNameToTmp(path);
		FileOutputStream saveFile = null;

		try{
			saveFile=new FileOutputStream(path);

			// Plain unless all four hold: under SD_CARD_DIR, is_encrypted, a root directory given,
			// and not a system file.
			if(! path.startsWith(Storage.SD_CARD_DIR) ||  is_encrypted==false || root_directory==null || isSystemFile(path) == true){
				byte[] buffer=new byte[256];
				int read;
				while((read=img.read(buffer))!=-1){
					saveFile.write(buffer, 0,read);
				}
			}
			else{
	    		AESEncrypter aes = CryptoUtil.getEncrypter(root_directory);
				aes.encrypt(img, saveFile);//encrypted
				img.close();
			}
			saveFile.flush();
			saveFile.close();
			// Turns a "/system/" ".tmp" path into its ".dat" name; other paths stay as written.
			renameSystemFileName(path);
		}
		catch (Exception e){
			Log.e("error", e.toString());
			if(saveFile != null){
				saveFile.close();
				new File(path).delete();
			}
			img.close();
			throw e;
		}
	}


	/**
	 * Writes to the ".dat"-mapped name, then renames to the original path, so a system file ends
	 * under its real extension; for other paths both names are equal. The encryption test uses the
	 * original path, and errors are only logged.
	 */
	public static void saveInputStreamForLocalHtml5(String path,InputStream img,String root_directory,boolean is_encrypted){
		String new_path = FileCache.replaceSystemFileName(path);
		try{
			FileOutputStream saveFile=new FileOutputStream(new_path);

			if(! path.startsWith(Storage.SD_CARD_DIR) ||  is_encrypted==false || root_directory==null || isSystemFile(path) == true){
				byte[] buffer=new byte[256];
				int read;
				while((read=img.read(buffer))!=-1){
					saveFile.write(buffer, 0,read);
				}
			}
			else{
	    		AESEncrypter aes = CryptoUtil.getEncrypter(root_directory);
				aes.encrypt(img, saveFile);//encrypted
				img.close();
			}
			saveFile.flush();
			saveFile.close();

			File file = new File(new_path);
            file.renameTo(new File(path));

		}
		catch (Exception e){
			Log.e("error", e.toString());
		}
	}

	/**
	 * Both branches write to the ".data" name first. With link_kind 7 the result is renamed to the
	 * original path, otherwise to the ".dat" name that isExists checks. On failure the file at the
	 * original path is deleted and the error logged.
	 */
	public static void saveInputStreamForLinkFile(String path,InputStream img,String root_directory,boolean is_encrypted, int link_kind){
		try{
			if( link_kind == 7){

				String new_path = FileCache.replaceSystemFileNameLink(path);
				FileOutputStream saveFile = new FileOutputStream(new_path);

				if(! path.startsWith(Storage.SD_CARD_DIR) ||  is_encrypted==false || root_directory==null || isSystemFile(path) == true){
					byte[] buffer=new byte[256];
					int read;
					while((read=img.read(buffer))!=-1){
						saveFile.write(buffer, 0,read);
					}
				}
				else{
		    		AESEncrypter aes = CryptoUtil.getEncrypter(root_directory);
					aes.encrypt(img, saveFile);//encrypted
					img.close();
				}
				saveFile.flush();
				saveFile.close();
				File renameFile = new File(new_path);
	            renameFile.renameTo(new File(path));
			}
			else{
				String new_path = FileCache.replaceSystemFileNameLink(path);
				FileOutputStream saveFile = new FileOutputStream(new_path);

				if(! path.startsWith(Storage.SD_CARD_DIR) ||  is_encrypted==false || root_directory==null || isSystemFile(path) == true){
					byte[] buffer=new byte[256];
					int read;
					while((read=img.read(buffer))!=-1){
						saveFile.write(buffer, 0,read);
					}
				}
				else{
		    		AESEncrypter aes = CryptoUtil.getEncrypter(root_directory);
					aes.encrypt(img, saveFile);//encrypted
					img.close();
				}
				saveFile.flush();
				saveFile.close();
				File renameFile = new File(new_path);
				renameFile.renameTo(new File(FileCache.replaceSystemFileName(path)));
			}
		}
		catch (Exception e){
			try {
				File deleteFile = new File(path);
				deleteFile.delete();
			} catch (Exception ex) {
				Log.e("SystemFileDownloadTask deleteFile", e.getMessage());
			}
			Log.e("error", e.toString());
		}
	}

	/**
	 * The plain copy checks task.ismIsStop after each 256-byte chunk; the encrypted branch runs to
	 * completion without that check. Errors are logged, not thrown.
	 */
	public static void saveVideoInputStream(SystemFileDownloadTask task,String path,InputStream img,String root_directory,boolean is_encrypted){
		String replace_path = FileCache.replaceSystemFileName(path);
		try{
			FileOutputStream saveFile=new FileOutputStream(replace_path);

			if(! replace_path.startsWith(Storage.SD_CARD_DIR) ||  is_encrypted==false || root_directory==null || isSystemFile(replace_path) == true){
				byte[] buffer=new byte[256];
				int read;
				while((read=img.read(buffer))!=-1){
					saveFile.write(buffer, 0,read);
					//ダウンロードを中断したらファイルを削除
					if(task.ismIsStop()==true){
						saveFile.flush();
						saveFile.close();
						task.deleteFile(replace_path);
					}
				}
			}
			else{
	    		AESEncrypter aes = CryptoUtil.getEncrypter(root_directory);
				aes.encrypt(img, saveFile);//encrypted
				img.close();
			}
			saveFile.flush();
			saveFile.close();
		}
		catch (IOException e) {
			Log.e("error", e.toString()+" ダウンロード中断されたのでファイルを削除しました。");
		} catch (Exception e) {
			Log.e("error", e.toString());
		}

	}

	/**
	 * Returns true without downloading if path exists, and false on a request failure or non-200
	 * status. I/O errors after that propagate to the caller, and the partial file is removed.
	 */
	public static boolean saveXMLFile(String path,String url,String root_directory,boolean is_encrypted)throws Exception{

		File f = new File(path);

		if(f.exists()){
			return true; //cache hit
		}

		HttpClient client = new DefaultHttpClient();
		HttpGet get = new HttpGet();
		HttpResponse res;
		try {
			get.setURI(new URI(url));
			res = client.execute(get);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

		if(res.getStatusLine().getStatusCode() != 200 ){
			return false;
		}

		InputStream is = res.getEntity().getContent();

		// The plain branch copies one char at a time through a reader and writer in the platform
		// default charset, so text is re-encoded rather than copied byte for byte.
		InputStreamReader image = new InputStreamReader(is);
		FileOutputStream fos = new FileOutputStream(path);
		try {
			// Unlike the stream savers, this test ignores root_directory and "/system/".
			if(! path.startsWith(Storage.SD_CARD_DIR) ||  is_encrypted==false){
				int contents;
				OutputStreamWriter outs=new OutputStreamWriter(fos);
				while((contents=image.read())!=-1){
					outs.write(contents);
				}
				outs.close();
			}
			else{
	    		AESEncrypter aes = CryptoUtil.getEncrypter(root_directory);
				aes.encrypt(is, fos);
			}
		} catch (Exception e) {
			image.close();
			fos.close();
			f.delete();
			throw e;
		}
		image.close();
		fos.close();
		return true;
	}

	/**
	 * Unlike saveXMLFile, request errors propagate here. When decoding or writing fails, it is
	 * logged, the partial file removed (so it is not a later cache hit) and false returned. The
	 * image is re-encoded as JPEG, so the file does not hold the downloaded bytes.
	 */
	public static boolean saveJpegFile(String path,String url,String root_directory,boolean is_encrypted)throws Exception{

		File f = new File(path);

		if(f.exists()){
			return true; //cache hit
		}

		HttpClient client = new DefaultHttpClient();
		HttpGet get = new HttpGet();


		get.setURI(new URI(url));
		HttpResponse res;
		res = client.execute(get);
		if(res.getStatusLine().getStatusCode() != 200 ){
			return false;
		}

		InputStream is = res.getEntity().getContent();

		BitmapFactory.Options get_option = new BitmapFactory.Options();
		get_option.inPreferredConfig = Bitmap.Config.RGB_565;
		get_option.inPurgeable = true;
		Thread.sleep(200);
		try {
			// The bitmap is decoded as RGB_565 and re-compressed to JPEG in memory before anything
			// is written.
			byte[] bitmap_data = BitmapUtil.bmp2data(BitmapFactory.decodeStream(is,null, get_option) ,Bitmap.CompressFormat.JPEG);

			OutputStream os = new FileOutputStream(f);

			// Same test JPEGFileCache.getImage uses to decide on decryption.
			if( path.startsWith(Storage.SD_CARD_DIR) &&  is_encrypted == true){

				InputStream uis = new ByteArrayInputStream(bitmap_data);
	    		AESEncrypter aes = CryptoUtil.getEncrypter(root_directory);
				aes.encrypt(uis, os);
				uis.close();
			}
			else{
				os.write(bitmap_data);
			}
			os.close();
		} catch (Exception e) {
			Log.e("error", "FileCache.saveJpegFile:"+path+":"+e.toString());
			f.delete();
			return false;
		}
		return true;
	}

	/**
	 * Reports "/system/a.png" as present only once "/system/a.dat" exists.
	 */
	public static boolean isExists(String filePath){
		filePath = FileCache.replaceSystemFileName(filePath);
		File file = new File(filePath);
		return file.exists();
	}

	/**
	 * This and isFileListExists check the literal path, with no mapping.
	 */
	public static boolean multiIsExists(String filePath){
		File file = new File(filePath);
		return file.exists();
	}

	public static boolean isFileListExists(String filePath){
		File file = new File(filePath);
		return file.exists();
	}

	/**
	 * Replaces the last extension of the final segment: "/book/system/p1.png" becomes
	 * "/book/system/p1.dat", "a.tar.gz" becomes "a.tar.dat". The pattern cannot cross a slash, so
	 * a final segment without a dot stays unchanged.
	 */
	public static String replaceSystemFileName(String filePath){
		if(FileCache.isSystemFile(filePath)){
			return filePath.replaceAll("\\.[^./]+$", ".dat");
		}
		return filePath;
	}

	public static String replaceUnDownloadedSystemFileNameToTmp(String filePath){
		if(FileCache.isSystemFile(filePath)){
			return filePath.replaceAll("\\.[^./]+$", ".tmp");
		}
		return filePath;
	}

	public static boolean isSystemTmpFileExists(String filePath){
		if(FileCache.isSystemFile(filePath)){
			filePath = filePath.replaceAll("\\.[^./]+$", ".tmp");
			File file = new File(filePath);
			return file.exists();
		}
		return false;
	}

	public static void renameSystemFileName(String filePath){
		if(FileCache.isSystemFile(filePath)){
			File file = new File(filePath);
			File newFile = new File(replaceSystemFileName(filePath));
			file.renameTo(newFile);
		}
	}

	public static String replaceSystemFileNameLink(String filePath){
		if(FileCache.isSystemFile(filePath)){
			return filePath.replaceAll("\\.[^./]+$", ".data");
		}
		return filePath;
	}

	/**
	 * Matches "/system/" anywhere, including directories higher up, e.g.
	 * "/books/system/img/p.jpg".
	 */
	public static boolean isSystemFile(String filePath){
		Pattern p = Pattern.compile("/system/");
		Matcher m = p.matcher(filePath);
		return m.find();
	}

	/**
	 * Gives the same result as isExists(filePath).
	 */
	public static boolean isFileEqualsSize(Page page,String filePath){
		filePath = FileCache.replaceSystemFileName(filePath);
		File file = new File(filePath);
		return file.exists();
	}

	/**
	 * Decrypts the source into memory and re-saves it, so the destination is encrypted or plain by
	 * its own path. A missing source copies nothing; save failures are only logged.
	 */
	public static void copyFile(String sourcefile,String desFile,String rootDirectory, boolean isEncrypted){

		InputStream input = FileCache.getInputStream(sourcefile, rootDirectory, isEncrypted);

		if(input!=null){
			try {
				FileCache.saveInputStream(desFile, input,rootDirectory, isEncrypted);
			} catch (IOException e) {
				Log.e("error", e.toString());
			}
		}
	}

	/**
	 * Performs a full GET; any request exception or status other than 200 gives false.
	 */
	public static boolean isUrlUseful(String url){
		HttpClient client = new DefaultHttpClient();
		HttpGet get = new HttpGet();
		HttpResponse res;
		try {
			get.setURI(new URI(url));
			res = client.execute(get);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

		if(res.getStatusLine().getStatusCode() == 200 ){
			return true;
		}

		return false;
	}

}
