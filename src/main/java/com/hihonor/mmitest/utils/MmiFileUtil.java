/*
 * Static helpers for files: reading them as bytes or UTF-8 text, writing existing files, decoding
 * bitmaps, resolving resource paths, moving a directory's files into a capped destination, and
 * checking configuration file signatures. Many public methods first pass the MmiCommonUtil call
 * guard and then resolve paths through getValidFilePath, which gives the canonical path of an
 * existing file or an empty string. Failures are logged and turned into empty results or false
 * rather than thrown. cutDirectory lists both directories oldest first, copies with copyFile,
 * trims the destination with deleteFirstFileInList and removes the source with deleteFile.
 * initVerifySignatureFlag must run before isMmiConfigFilesVerified reports anything but false; it
 * hashes each configuration file and hands the digest, with its SIGNED_ companion file, to the
 * native check.
 */
package com.hihonor.mmitest.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.hihonor.android.cust.HwCfgFilePolicy;
import com.hihonor.mmitest.controller.MmiNativeManager;
import com.hihonor.mmitest.model.XmlParserUtil;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;

/**
 * MMI file util
 */
public class MmiFileUtil {
    private static final String TAG = "MmiFileUtil";
    /**
     * Exact byte length a SIGNED_ companion file must have; any other length fails verification
     * before the native check runs.
     */
    private static final int SIGNED_FILE_LENGTH = 256;
    private static final String SIGNED_TAG = "SIGNED_";
    /**
     * Native verification result that counts as a pass; any other value fails the file.
     */
    private static final int VERIFY_SIGNATURE_SUCCESS = 0;
    /**
     * Chunk size for reads and copies, and the starting capacity of the byte buffer in
     * readFileToBytes.
     */
    private static final int DEFAULT_FILE_BYTES_LENGTH = 1024;
    private static final int COMPARE_RESULT_NOT_CHANGE = 0;
    private static final int NO_MORE_DATA = -1;
    /**
     * Byte length of a SHA-256 digest; the digest fills the first 32 bytes of the buffer given to
     * the native check.
     */
    private static final int AFTER_SHA256_LENGTH = 32;
    /**
     * Shared result written by initVerifySignatureFlag and read by isMmiConfigFilesVerified; it
     * stays false until the flag has been initialized.
     */
    private static boolean sIsConfigFileVerifyPass = false;
    /**
     * These suffixes pick which configuration files XmlParserUtil returns for signature checks.
     */
    private static final String TEST_ITEMS_FILE_EXTENSION = "_TESTITEMS.xml";
    private static final String PROPERTY_FILE_EXTENSION = "_PROPERTY.xml";

    /**
     * Only static members exist, so the private constructor blocks instantiation.
     */
    private MmiFileUtil() {
    }

    /**
     * Move the source files into the dest directory, deleting the oldest dest files beyond max count
     *
     * @param sourceDirectory source directory
     * @param destDirectory dest directory
     * @param maxFileCount max dest file count
     */
    public static void cutDirectory(File sourceDirectory, File destDirectory, int maxFileCount) {
        if (!MmiCommonUtil.isCallGuaranteed()) {
            MmiLog.error(TAG, "cutDirectory fail, invalid call");
            return;
        }
        // With a cap of zero or less, copyInitIndex would pass the end of the list, every copy
        // would be skipped and the source directory would still be deleted, so such caps stop
        // here.
        if (maxFileCount <= 0) {
            MmiLog.error(TAG, "cutDirectory abort, illegal max file count: ", maxFileCount);
            return;
        }

        // check the source file list valid or not.
        List<File> sourceFileList = getFileListInDirectory(sourceDirectory);
        // An empty or unlistable source leaves the source directory untouched.
        if (sourceFileList.isEmpty()) {
            MmiLog.warn(TAG, "cutDirectory abort, no source files found");
            return;
        }
        MmiLog.debug(TAG, "cutDirectory,start: ", System.currentTimeMillis(), ", maxFileCount: ", maxFileCount);
        // Both lists are sorted oldest first by modified time, so the front of each list is its
        // oldest file.
        List<File> destFilesList = getFileListInDirectory(destDirectory);
        int sourceFilesCount = sourceFileList.size();
        // Free slots left in dest. It is negative when dest already holds more files than the cap.
        int needDeleteCount = maxFileCount - destFilesList.size();
        int copyInitIndex = 0;
        boolean isAllCopied = true;

        // get copyInitIndex
        if (sourceFilesCount > maxFileCount) {
            copyInitIndex = sourceFilesCount - maxFileCount;
        }

        // copy the file from index: copyInitIndex to index: sourceFilesCount
        for (int index = copyInitIndex; index < sourceFilesCount; index++) {
            // Once the free slots are used up, each further copy first removes the oldest dest
            // file. Example: cap 3 with 2 files in dest gives needDeleteCount 1, so the first copy
            // fills the free slot and the second and third each delete one old dest file. If dest
            // is already over the cap, the count is negative and every copy deletes first.
            if ((index - copyInitIndex) >= needDeleteCount) {
                deleteFirstFileInList(destFilesList);
            }
            File sourceFile = sourceFileList.get(index);
            if (sourceFile == null) {
                MmiLog.error(TAG, "The source file is null,ignore it");
                continue;
            }
            // A dest file with the same name is overwritten by copyFile.
            File destFile = new File(destDirectory, sourceFile.getName());
            copyFile(sourceFile, destFile);
            // The copy counts as done only when the dest file exists with the same byte length as
            // the source; otherwise the source is kept and the directory survives below.
            if (destFile.exists() && destFile.length() == sourceFile.length()) {
                deleteFile(sourceFile);
            } else {
                MmiLog.error(TAG, "cutDirectory, copy failed, keep the source file");
                isAllCopied = false;
            }
        }

        // delete the source directory only when every file was copied
        if (isAllCopied) {
            deleteFile(sourceDirectory);
        }
        MmiLog.debug(TAG, "cutDirectory,end: ", System.currentTimeMillis());
    }

    /**
     * delete file
     *
     * @param targetFile file instance
     */
    public static void deleteFile(File targetFile) {
        if (!MmiCommonUtil.isCallGuaranteed()) {
            MmiLog.error(TAG, "deleteFile fail, invalid call");
            return;
        }
        if (targetFile == null) {
            MmiLog.error(TAG, "deleteFile fail,the file is null");
            return;
        }
        if (!targetFile.exists()) {
            MmiLog.error(TAG, "deleteFile fail,the file is not exists");
            return;
        }
        try {
            // Works on the canonical file. Children are deleted first because File.delete fails on
            // a non-empty directory, and each child goes through the same checks recursively.
            File canonicalFile = targetFile.getCanonicalFile();
            if (canonicalFile.isDirectory()) {
                File[] files = canonicalFile.listFiles();
                if (files != null) {
                    for (File file : files) {
                        deleteFile(file);
                    }
                }
            }
            // The boolean result is only logged, so callers get no signal when the delete fails.
            boolean isSuccess = canonicalFile.delete();
            MmiLog.debug(TAG, "deleteFile, result: ", isSuccess);
        } catch (SecurityException e) {
            MmiLog.error(TAG, "deleteFile fail, action not allowed");
        } catch (IOException e) {
            MmiLog.error(TAG, "deleteFile fail, action error");
        }
    }

    /**
     * Close the given stream
     *
     * @param stream the stream to close
     * @return true if the stream is closed success, otherwise false
     */
    public static boolean closeFileStream(Closeable stream) {
        // Null input and a failing close both return false, so the result alone cannot tell them
        // apart.
        if (stream == null) {
            MmiLog.error(TAG, "closeFileStream failed, the stream is null.");
            return false;
        }
        try {
            stream.close();
        } catch (IOException e) {
            MmiLog.error(TAG, "closeFileStream occurs error.");
            return false;
        }
        return true;
    }

    /**
     * Close the given streams
     *
     * @param streams the stream array to close
     */
    public static void closeFileStreams(Closeable... streams) {
        if (streams == null || streams.length == 0) {
            MmiLog.error(TAG, "closeFileStreams fail, streams is invalid");
            return;
        }
        // Streams are closed in argument order, and a null entry or a failing close is logged
        // without stopping the rest. Callers pass the outermost wrapper first so its buffered data
        // reaches the underlying stream before that stream closes.
        for (Closeable stream : streams) {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    MmiLog.error(TAG, "closeFileStreams occurs error.");
                }
            } else {
                MmiLog.error(TAG, "closeFileStreams occurs error: stream is null.");
            }
        }
    }

    /**
     * Read file to byte array
     *
     * @param filePath the file path
     * @return byte array
     */
    public static byte[] readFileToBytes(String filePath) {
        if (!MmiCommonUtil.isCallGuaranteed()) {
            MmiLog.error(TAG, "readFileToBytes fail, invalid call");
            return new byte[0];
        }
        // A missing or unresolvable path comes back empty, and the canRead check below is what
        // turns it into an empty result.
        String validFilePath = getValidFilePath(filePath);
        File file = new File(validFilePath);
        // check if the file can be read
        if (!file.canRead()) {
            MmiLog.error(TAG, "readFileToBytes fail, file can not read");
            return new byte[0];
        }
        FileInputStream fileInputStream = null;
        // The output buffer starts at 1024 bytes and grows as needed. Every error path returns a
        // fresh empty array rather than partial data.
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(DEFAULT_FILE_BYTES_LENGTH);
        byte[] buffers = new byte[DEFAULT_FILE_BYTES_LENGTH];
        int ret;
        try {
            fileInputStream = new FileInputStream(file);
            // return NO_MORE_DATA if the file is read to the end
            while ((ret = fileInputStream.read(buffers)) != NO_MORE_DATA) {
                byteArrayOutputStream.write(buffers, 0, ret);
            }
        } catch (SecurityException e) {
            MmiLog.error(TAG, "readFileToBytes, read file not allowed");
            return new byte[0];
        } catch (IOException e) {
            MmiLog.error(TAG, "readFileToBytes, read file IO error");
            return new byte[0];
        } catch (IndexOutOfBoundsException e) {
            MmiLog.error(TAG, "readFileToBytes, IndexOutOfBounds error");
            return new byte[0];
        } finally {
            closeFileStream(fileInputStream);
            // Closing a ByteArrayOutputStream has no effect, so toByteArray still works after the
            // finally block.
            closeFileStream(byteArrayOutputStream);
        }
        return byteArrayOutputStream.toByteArray();
    }

    /**
     * Is file exists
     *
     * @param filePath the check file path
     * @return true if the file exists, otherwise false
     */
    public static boolean isFileExists(String filePath) {
        // Unlike the readers, this uses the path as given without canonicalizing, and it skips the
        // call guard.
        if (TextUtils.isEmpty(filePath)) {
            MmiLog.error(TAG, "isFileExists, filePath is null");
            return false;
        }
        File fileName = new File(filePath);
        boolean isExisted = fileName.exists();
        MmiLog.debug(TAG, "isFileExists: ", isExisted);
        return isExisted;
    }

    /**
     * Read file
     *
     * @param fileName the name of the file to read
     * @return the read content of file name
     */
    public static String readFile(String fileName) {
        if (!MmiCommonUtil.isCallGuaranteed()) {
            MmiLog.error(TAG, "readFile fail, invalid call");
            return "";
        }
        String validFilePath = getValidFilePath(fileName);
        if (TextUtils.isEmpty(validFilePath)) {
            MmiLog.error(TAG, "readFile abort, valid file path is empty");
            return "";
        }
        File file = new File(validFilePath);
        // check if the file can be read
        if (!file.canRead()) {
            MmiLog.error(TAG, "readFile abort, file can not read");
            return "";
        }
        int readCharNumber;
        FileInputStream inputStream = null;
        InputStreamReader fileData = null;
        char[] tempChars = new char[DEFAULT_FILE_BYTES_LENGTH];
        StringBuilder stringBuilder = new StringBuilder(10);
        try {
            inputStream = new FileInputStream(file);
            // Bytes are decoded as UTF-8. The reader handles multi-byte characters split across
            // 1024-byte chunks, so the char loop needs no extra care.
            fileData = new InputStreamReader(inputStream, StandardCharsets.UTF_8);
            // read characters to append
            // NO_MORE_DATA represents the char stream is read end.
            while ((readCharNumber = fileData.read(tempChars)) != NO_MORE_DATA) {
                stringBuilder.append(tempChars, 0, readCharNumber);
            }
        } catch (SecurityException e) {
            MmiLog.error(TAG, "readFile fail, action not allowed");
            return "";
        } catch (UnsupportedEncodingException e) {
            MmiLog.error(TAG, "readFile fail, encoding error");
            return "";
        } catch (IOException e) {
            MmiLog.error(TAG, "readFile fail, action error");
            return "";
        } catch (IndexOutOfBoundsException e) {
            MmiLog.error(TAG, "readFile fail, data out of bound");
            return "";
        } finally {
            // The reader is closed before the raw stream it wraps.
            closeFileStreams(fileData, inputStream);
        }
        MmiLog.debug(TAG, "readFile, char count: ", stringBuilder.length());
        return stringBuilder.toString();
    }

    /**
     * Write file
     *
     * @param fileName file name
     * @param data the data to write
     * @return true if write success, otherwise false
     */
    public static boolean writeFile(String fileName, String data) {
        // Defaults to overwriting rather than appending.
        return writeFile(fileName, data, false);
    }

    /**
     * Write file
     *
     * @param fileName file name
     * @param content the data to write
     * @param isAppend the write pattern parameter
     * @return true if write success, otherwise false
     */
    public static boolean writeFile(String fileName, String content, boolean isAppend) {
        if (!MmiCommonUtil.isCallGuaranteed()) {
            MmiLog.error(TAG, "writeFile fail, invalid call");
            return false;
        }
        // Empty content is rejected, so this cannot be used to truncate a file to zero length.
        if (TextUtils.isEmpty(fileName) || TextUtils.isEmpty(content)) {
            MmiLog.error(TAG, "writeFile abort, file name or data is empty");
            return false;
        }
        // getValidFilePath returns an empty path for a file that does not exist, so this method
        // only writes to files that already exist and never creates one.
        String validFilePath = getValidFilePath(fileName);
        if (TextUtils.isEmpty(validFilePath)) {
            MmiLog.error(TAG, "writeFile abort, valid file path is empty");
            return false;
        }
        File file = new File(validFilePath);
        // check if the file can be write
        if (!file.canWrite()) {
            MmiLog.debug(TAG, "writeFile fail, file can not write");
            return false;
        }
        boolean result = false;
        FileOutputStream outputStream = null;
        OutputStreamWriter writerStream = null;
        BufferedWriter writer = null;
        try {
            // With isAppend true the content goes at the end; with false the file is truncated
            // before writing.
            outputStream = new FileOutputStream(file, isAppend);
            writerStream = new OutputStreamWriter(outputStream, StandardCharsets.UTF_8);
            writer = new BufferedWriter(writerStream);
            writer.write(content);
            // The flush happens before result is set, so success means the buffered text was
            // pushed to the file stream; the finally block then closes the writers outermost
            // first.
            writer.flush();
            result = true;
        } catch (SecurityException e) {
            MmiLog.error(TAG, "writeFile fail, write not allowed");
        } catch (IOException e) {
            MmiLog.error(TAG, "writeFile, write error");
        } finally {
            closeFileStreams(writer, writerStream, outputStream);
        }
        MmiLog.debug(TAG, "writeFile, result:, ", result);
        return result;
    }

    /**
     * Gets bitmap from path
     *
     * @param path bitmap path
     * @return bitmap
     */
    public static Optional<Bitmap> getBitmapFromPath(String path) {
        if (!MmiCommonUtil.isCallGuaranteed()) {
            MmiLog.error(TAG, "getBitmapFromPath fail, invalid call");
            return Optional.empty();
        }
        if (TextUtils.isEmpty(path)) {
            MmiLog.error(TAG, "getBitmapFromPath, path is null");
            return Optional.empty();
        }
        File file = new File(path);
        if (!file.exists()) {
            MmiLog.error(TAG, "getBitmapFromPath, file is not exist");
            return Optional.empty();
        }
        try {
            String canonicalPath = file.getCanonicalPath();
            // decodeFile returns null for content it cannot decode, and ofNullable maps that to an
            // empty result. An OutOfMemoryError from a large image is caught below and also yields
            // an empty result.
            Bitmap bitmap = BitmapFactory.decodeFile(canonicalPath);
            return Optional.ofNullable(bitmap);
        } catch (SecurityException e) {
            MmiLog.error(TAG, "getBitmapFromPath, get canonical path not allowed");
        } catch (IOException e) {
            MmiLog.error(TAG, "getBitmapFromPath, get canonical path error");
        } catch (OutOfMemoryError e) {
            MmiLog.error(TAG, "getBitmapFromPath, decode file error");
        }
        return Optional.empty();
    }

    /**
     * Get the base file path of mmi resource directory from product directory
     *
     * @param relativePath the relative path for base path
     * @return the base path of mmi resource directory
     */
    public static String getMmiResourceBasePath(String relativePath) {
        if (!MmiCommonUtil.isCallGuaranteed()) {
            MmiLog.error(TAG, "getMmiResourceBasePath fail, invalid call");
            return "";
        }
        if (TextUtils.isEmpty(relativePath)) {
            MmiLog.error(TAG, "getMmiResourceBasePath fail, relativePath is invalid");
            return "";
        }
        File cfgFile = null;
        try {
            // If the policy class is missing at runtime, its NoClassDefFoundError is caught and
            // handled like a null result.
            cfgFile = HwCfgFilePolicy.getCfgFile(relativePath, 0);
        } catch (NoClassDefFoundError e) {
            MmiLog.error(TAG, "getMmiResourceBasePath fail, no class error");
        }
        if (cfgFile == null) {
            MmiLog.error(TAG, "getMmiResourceBasePath fail, getCfgFile return null");
            return "";
        }
        // If canonicalization fails, the empty default is returned, the same as the other
        // failures.
        String canonicalPath = "";
        try {
            canonicalPath = cfgFile.getCanonicalPath();
        } catch (IOException e) {
            MmiLog.error(TAG, "getMmiResourceBasePath fail, get file error");
        }
        return canonicalPath;
    }

    /**
     * Verify the config file integrity
     */
    public static void initVerifySignatureFlag() {
        MmiLog.debug(TAG, "initVerifySignatureFlag");
        // The flag is reset first, so a result from an earlier pass never carries over while this
        // one runs.
        sIsConfigFileVerifyPass = false;
        // Non-factory version does not require verifying the configuration file signature.
        if (!MmiNativeManager.isFactoryVersion()) {
            MmiLog.warn(TAG, "initVerifySignatureFlag abort, normal version");
            sIsConfigFileVerifyPass = true;
            return;
        }
        boolean verifyFlag = true;
        String[] configureFileExtensions = new String[] {
            TEST_ITEMS_FILE_EXTENSION, PROPERTY_FILE_EXTENSION
        };
        for (String fileExtension : configureFileExtensions) {
            // Every configuration file for each suffix is checked, test items first, then
            // properties.
            List<String> allFilePathList = XmlParserUtil.getConfigurationFilePath(fileExtension);
            for (String fileName : allFilePathList) {
                // The call sits left of && so every file is still verified and logged after an
                // earlier failure; one failure is enough to make the final flag false.
                verifyFlag = isFileSignatureVerified(fileName) && verifyFlag;
            }
        }
        // When no configuration files are found, the flag ends up true.
        sIsConfigFileVerifyPass = verifyFlag;
    }

    /**
     * Whether mmi configuration file verify success
     *
     * @return true if mmi configuration file verify success, otherwise false.
     */
    public static boolean isMmiConfigFilesVerified() {
        return sIsConfigFileVerifyPass;
    }

    /**
     * Verifies one file by hashing its content followed by its file name, then pairing the digest
     * with the companion file's bytes for the native check.
     */
    private static boolean isFileSignatureVerified(String fileName) {
        String fullPathFileName = getValidFilePath(fileName);
        byte[] fileContentBytes = readFileToBytes(fullPathFileName);
        // Only the bare file name is appended after the content, not the directory, so renaming
        // the file changes the digest but moving it does not.
        byte[] fileNameBytes = new File(fullPathFileName).getName().getBytes(StandardCharsets.UTF_8);
        byte[] fileBytes = new byte[fileContentBytes.length + fileNameBytes.length];
        System.arraycopy(fileContentBytes, 0, fileBytes, 0, fileContentBytes.length);
        System.arraycopy(fileNameBytes, 0, fileBytes, fileContentBytes.length, fileNameBytes.length);
        byte[] fileAfterSha256Bytes = computeSha256(fileBytes);
        if (fileAfterSha256Bytes == null) {
            MmiLog.error(TAG, "isConfigFileSignatureVerified false, fileAfterSha256Bytes is null");
            return false;
        }
        // A failed hash comes back as an empty array, so this length check catches it.
        if (fileAfterSha256Bytes.length != AFTER_SHA256_LENGTH) {
            MmiLog.error(TAG, "isConfigFileSignatureVerified false, data length is error after sha256");
            return false;
        }
        // The companion path inserts SIGNED_ before the file name in the same directory, so
        // /dir/A_PROPERTY.xml becomes /dir/SIGNED_A_PROPERTY.xml.
        String signedFileName = fullPathFileName.substring(0, fullPathFileName.length() - new File(fullPathFileName)
            .getName().length()) + SIGNED_TAG + new File(fullPathFileName).getName();
        File signedFile = new File(signedFileName);
        if (!signedFile.exists()) {
            MmiLog.error(TAG, "isConfigFileSignatureVerified false, signed file: ",
                signedFileName, " is not exist");
            return false;
        }
        byte[] signedFileBytes = readFileToBytes(signedFileName);
        if (signedFileBytes.length != SIGNED_FILE_LENGTH) {
            MmiLog.error(TAG, "isConfigFileSignatureVerified false, signed file: ",
                signedFileName, " data length is error");
            return false;
        }
        // The buffer for the native check holds the digest in bytes 0 to 31 and the companion file
        // content in bytes 32 to 287, 288 bytes in total.
        byte[] verifySignatureData = new byte[AFTER_SHA256_LENGTH + SIGNED_FILE_LENGTH];
        // copy the sha256 value of configure file
        System.arraycopy(fileAfterSha256Bytes, 0, verifySignatureData, 0, AFTER_SHA256_LENGTH);
        System.arraycopy(signedFileBytes, 0, verifySignatureData, AFTER_SHA256_LENGTH, SIGNED_FILE_LENGTH);
        int verifySignatureResult = MmiNativeManager.getVerifySignatureResult(verifySignatureData);
        MmiLog.debug(TAG, "isConfigFileSignatureVerified, configureFileName: ", fullPathFileName,
            " signedFileName: ", signedFileName, " verifySignatureResult: ", verifySignatureResult);
        return verifySignatureResult == VERIFY_SIGNATURE_SUCCESS;
    }

    /**
     * Null input and a missing algorithm both yield an empty array rather than null.
     */
    private static byte[] computeSha256(byte[] bytes) {
        if (bytes == null) {
            MmiLog.error(TAG, "computeSha256 fail, bytes is null.");
            return new byte[0];
        }
        MmiLog.debug(TAG, "computeSha256");
        byte[] digest = new byte[0];
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.update(bytes);
            digest = md.digest();
        } catch (NoSuchAlgorithmException exception) {
            MmiLog.error(TAG, "computeSha256 fail, no such algorithmException.");
        }
        return digest;
    }

    /**
     * Returns the canonical path of an existing file. It returns an empty string when the name is
     * empty, the file is missing or canonicalization fails, and callers treat that empty string as
     * failure.
     */
    private static String getValidFilePath(String fileName) {
        if (TextUtils.isEmpty(fileName)) {
            MmiLog.error(TAG, "getValidFilePath failed, file name is null");
            return "";
        }
        File file = new File(fileName);
        if (!file.exists()) {
            MmiLog.error(TAG, "getValidFilePath, exists: ", file.exists());
            return "";
        }
        String canonicalPath = "";
        try {
            canonicalPath = file.getCanonicalPath();
        } catch (IOException e) {
            MmiLog.error(TAG, "getValidFilePath, file action error");
        }
        MmiLog.debug(TAG, "getValidFilePath");
        return canonicalPath;
    }

    /**
     * Copies bytes and the modified time. It returns silently on every failure; cutDirectory
     * checks the dest file before it deletes the source.
     */
    private static void copyFile(File sourceFile, File destFile) {
        if (sourceFile == null || destFile == null) {
            MmiLog.error(TAG, "copyFile failed, sourceFile or v is null");
            return;
        }
        // The source must exist and be readable. The dest may be new, and only an existing dest
        // that is not writable is refused.
        if (!sourceFile.exists() || !sourceFile.canRead()) {
            MmiLog.error(TAG, "copyFile failed, source file exists: ", sourceFile.exists(),
                " and can read: ", sourceFile.canRead());
            return;
        }
        // a dest file that does not exist yet is created below
        if (destFile.exists() && !destFile.canWrite()) {
            MmiLog.error(TAG, "copyFile failed, dest file can write: ", destFile.canWrite());
            return;
        }
        FileInputStream inputStream = null;
        FileOutputStream outputStream = null;
        byte[] readBytes = new byte[DEFAULT_FILE_BYTES_LENGTH];
        try {
            inputStream = new FileInputStream(sourceFile);
            // Opening without append truncates any content already in the dest file.
            outputStream = new FileOutputStream(destFile);
            int bytesCount;
            while ((bytesCount = inputStream.read(readBytes)) != NO_MORE_DATA) {
                outputStream.write(readBytes, 0, bytesCount);
            }
            // Copying the modified time keeps the file's age in dest, which getFileListInDirectory
            // sorts on when cutDirectory later picks the oldest dest files to delete.
            boolean isSuccess = destFile.setLastModified(sourceFile.lastModified());
            MmiLog.debug(TAG, "copyFile, set the dest file modification time result: ", isSuccess);
        } catch (SecurityException e) {
            MmiLog.error(TAG, "copyFile failed, action not allowed.");
        } catch (IOException e) {
            MmiLog.error(TAG, "copyFile failed, action error.");
        } catch (IllegalArgumentException e) {
            MmiLog.error(TAG, "copyFile failed, illegal argument.");
        } finally {
            closeFileStream(inputStream);
            closeFileStream(outputStream);
        }
    }

    /**
     * Get file list in directory sorted by last modified time
     *
     * @param directory the file directory
     * @return sorted file list in directory
     */
    private static List<File> getFileListInDirectory(File directory) {
        if (directory == null) {
            MmiLog.error(TAG, "getFileListInDirectory fail, the directory is null");
            return new ArrayList<>(0);
        }
        if (!directory.isDirectory()) {
            MmiLog.error(TAG, "getFileListInDirectory fail, the file is not directory");
            return new ArrayList<>(0);
        }
        // listFiles returns null on an I/O error, which is handled like an empty directory.
        File[] files = directory.listFiles();
        if (files == null) {
            MmiLog.warn(TAG, "getFileListInDirectory fail, files are null");
            return new ArrayList<>(0);
        } else if (files.length <= 0) {
            MmiLog.warn(TAG, "getFileListInDirectory fail, no files found in directory");
            return new ArrayList<>(0);
        }
        FileCreateTimeComparator comparator = new FileCreateTimeComparator();
        // Arrays.asList is fixed-size, so wrapping it in an ArrayList lets deleteFirstFileInList
        // remove entries.
        List<File> fileList = new ArrayList<>(Arrays.asList(files));
        Collections.sort(fileList, comparator);
        MmiLog.debug(TAG, "getFileListInDirectory, file list: ", Arrays.toString(fileList.toArray(new File[0])));
        return fileList;
    }

    private static void deleteFirstFileInList(List<File> fileList) {
        if (MmiCommonUtil.isListEmpty(fileList)) {
            MmiLog.error(TAG, "deleteFirstFileInList failed, the file list is empty");
            return;
        }
        // The file leaves the list even if the delete below fails, so cutDirectory does not pick
        // it again. File.delete does not remove a non-empty directory.
        File deleteFile = fileList.remove(0);
        if (deleteFile == null) {
            MmiLog.error(TAG, "deleteFirstFileInList abort,the delete file is null");
            return;
        }
        try {
            boolean isSuccess = deleteFile.delete();
            MmiLog.debug(TAG, "deleteFirstFileInList, result: ", isSuccess);
        } catch (SecurityException e) {
            MmiLog.error(TAG, "deleteFirstFileInList occurs error: not allowed.");
        }
    }

    /**
     * Compares files by last modified time, oldest first
     */
    private static class FileCreateTimeComparator implements Comparator<File> {
        /**
         * Compares in ascending order of lastModified, and a null on either side counts as equal.
         * lastModified is 0 for a file that no longer exists, so such a file sorts first.
         */
        @Override
        public int compare(File firstFile, File secondFile) {
            if (firstFile == null || secondFile == null) {
                MmiLog.error(TAG, "compare, the object needed to be compared is null");
                return COMPARE_RESULT_NOT_CHANGE;
            }
            return Long.compare(firstFile.lastModified(), secondFile.lastModified());
        }
    }
}
