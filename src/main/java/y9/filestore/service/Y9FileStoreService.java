package y9.filestore.service;

import java.io.File;
import java.io.OutputStream;

import org.springframework.web.multipart.MultipartFile;

import y9.filestore.entity.Y9FileStore;

/**
 * Contract for storing files. A record is keyed by fullPath together with fileName. Each upload
 * returns the record id, and the download and delete methods take that id. With uniqueFileName
 * false, uploading to an existing fullPath and fileName overwrites that file and keeps its record.
 * With true, a GUID is appended to the name and a second record is created. storeType is 0 for
 * path-based and 1 for ID-based storage. String downloads decode as UTF-8.
 */
public interface Y9FileStoreService {
    /**
     * 根据id获取FileStore
     * 
     * @param id
     * @return
     */
    Y9FileStore getById(String id);

    /**
     * 上传文件，以文件流的形式上传
     * 
     * @param multipartFile
     *            需要上传的文件
     * @param systemName
     *            系统标识
     * @param tenantId
     *            租户id
     * @param uploader
     *            上传人
     * @param storeType
     *            存储类型0：路径指定存储 1：ID存储
     * @param fullPath
     *            文件全路径
     * @param fileName
     *            文件存储名
     * @param uniqueFileName
     *            文件名是否唯一。如果为false，按照fullPath和fileName查找是否存在，如果存在直接覆盖,如果是true
     *            ，文件名后追加guid
     * @return
     * @throws Exception
     */
    String uploadFile(MultipartFile multipartFile, String systemName, String tenantId, String uploader, Integer storeType, String fullPath,
            String fileName, boolean uniqueFileName) throws Exception;

    /**
     * 上传文件，以文件流的形式上传
     * 
     * @param bytes
     * @param systemName
     * @param tenantId
     * @param uploader
     * @param storeType
     * @param fullPath
     * @param fileName
     * @param uniqueFileName
     * @return
     * @throws Exception
     */
    String uploadFile(byte[] bytes, String systemName, String tenantId, String uploader, Integer storeType, String fullPath, String fileName,
            boolean uniqueFileName) throws Exception;

    /**
     * 上传文件，以文件流的形式上传
     * 
     * @param file
     *            需要上传的文件
     * @param systemName
     *            系统标识
     * @param tenantId
     *            租户id
     * @param uploader
     *            上传人
     * @param storeType
     *            存储类型0：路径指定存储 1：ID存储
     * @param fullPath
     *            文件全路径
     * @param fileName
     *            文件存储名
     * @param uniqueFileName
     *            文件名是否唯一。如果为false，按照fullPath和fileName查找是否存在，如果存在直接覆盖,如果是true
     *            ，文件名后追加guid
     * @return 要保存文件的ID
     * @throws Exception
     */
    String uploadFile(File file, String systemName, String tenantId, String uploader, Integer storeType, String fullPath, String fileName,
            boolean uniqueFileName) throws Exception;

    /**
     * 下载文件为字节码
     * 
     * @param id
     * @return
     * @throws Exception
     */
    byte[] downloadFileToBytes(String id) throws Exception;

    /**
     * 以字节流的形式下载文件
     * 
     * @param id
     * @param local
     * @return
     * @throws Exception
     */
    boolean downloadFileToOutputStream(String id, OutputStream local) throws Exception;

    /**
     * 删除文件
     * 
     * @param id
     * @return
     */
    boolean deletFile(String id);

    /**
     * 下载文件为字符串时，默认utf-8
     * 
     * @param id
     * @return
     * @throws Exception
     */
    String downloadFileToString(String id) throws Exception;

}
