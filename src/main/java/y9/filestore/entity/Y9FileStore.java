/*
 * Maps one row of table Y9_FILESTORE to an object and holds static JDBC helpers that read, insert,
 * update and delete those rows through a caller's JdbcTemplate. save chooses insert or update by
 * whether id is set, and assigns a fresh 32-character id on the first save. Both finders return
 * the first matching row or null.
 */
package y9.filestore.entity;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.UUID;

import org.springframework.jdbc.core.JdbcTemplate;

/**
 * 文件存储记录，保存在表 Y9_FILESTORE 中（见 y9_filestore.sql）
 *
 */
public class Y9FileStore {
    private String id;
    private String systemName;
    private String tenantId;
    private String uploader;
    /**
     * An Integer rather than an int, so a NULL column stays null when read back by mapRow.
     */
    private Integer storeType;
    private String fullPath;
    private String fileName;
    private String url;

    public Y9FileStore(String systemName, String tenantId, String uploader, Integer storeType, String fullPath, String fileName) {
        this.systemName = systemName;
        this.tenantId = tenantId;
        this.uploader = uploader;
        this.storeType = storeType;
        this.fullPath = fullPath;
        this.fileName = fileName;
    }

    /**
     * A random UUID without its four dashes: its 36 characters become 32 lowercase hex digits.
     */
    public static String genGuid32() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    public static Y9FileStore findById(JdbcTemplate jdbcTemplate, String id) {
        // Gives null when no row matches; if more than one row matches, the first one returned
        // wins.
        return jdbcTemplate.query("SELECT * FROM Y9_FILESTORE WHERE ID = ?", Y9FileStore::mapRow, id).stream().findFirst().orElse(null);
    }

    public static Y9FileStore findByFullPathAndFileName(JdbcTemplate jdbcTemplate, String fullPath, String fileName) {
        return jdbcTemplate.query("SELECT * FROM Y9_FILESTORE WHERE FULLPATH = ? AND FILENAME = ?", Y9FileStore::mapRow, fullPath, fileName)
                .stream().findFirst().orElse(null);
    }

    public static Y9FileStore save(JdbcTemplate jdbcTemplate, Y9FileStore f) {
        // A null id marks a record that was never saved, so it gets a new id and is inserted. Any
        // other id is updated in place, and an id with no row updates nothing and raises no error.
        if (f.id == null) {
            f.id = genGuid32();
            jdbcTemplate.update("INSERT INTO Y9_FILESTORE (SYSTEMNAME, TENANTID, UPLOADER, STORETYPE, FULLPATH, FILENAME, URL, ID) VALUES (?, ?, ?, ?, ?, ?, ?, ?)",
                    f.systemName, f.tenantId, f.uploader, f.storeType, f.fullPath, f.fileName, f.url, f.id);
        } else {
            jdbcTemplate.update("UPDATE Y9_FILESTORE SET SYSTEMNAME = ?, TENANTID = ?, UPLOADER = ?, STORETYPE = ?, FULLPATH = ?, FILENAME = ?, URL = ? WHERE ID = ?",
                    f.systemName, f.tenantId, f.uploader, f.storeType, f.fullPath, f.fileName, f.url, f.id);
        }
        return f;
    }

    public static void deleteById(JdbcTemplate jdbcTemplate, String id) {
        jdbcTemplate.update("DELETE FROM Y9_FILESTORE WHERE ID = ?", id);
    }

    private static Y9FileStore mapRow(ResultSet rs, int rowNum) throws SQLException {
        // getObject with Integer.class keeps a NULL STORETYPE as null, where getInt would give 0.
        // id and url have no constructor parameter, so they are set afterwards.
        Y9FileStore f = new Y9FileStore(rs.getString("SYSTEMNAME"), rs.getString("TENANTID"), rs.getString("UPLOADER"),
                rs.getObject("STORETYPE", Integer.class), rs.getString("FULLPATH"), rs.getString("FILENAME"));
        f.id = rs.getString("ID");
        f.url = rs.getString("URL");
        return f;
    }

    /**
     * 文件在存储中的全路径：fullPath/fileName
     */
    public String buildFullPathAndFileName() {
        // Joins with a single slash and nothing more: fullPath /a/b and fileName f.txt give
        // /a/b/f.txt, while a fullPath ending in / would give a doubled slash.
        return fullPath + "/" + fileName;
    }

    public String getId() {
        return id;
    }

    public String getFullPath() {
        return fullPath;
    }

    public String getFileName() {
        return fileName;
    }

    public void setStoreType(Integer storeType) {
        this.storeType = storeType;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
