package oracle.upgrade.commons.helpers;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import oracle.upgrade.commons.logger.UpgLogger;

/**
 * Saves objects to files with Java serialization and reads them back.
 */
public final class ObjectSerializer {

    private ObjectSerializer() {
    }

    public static void serialize(Object obj, String path, UpgLogger logger) throws IOException {
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(path))) {
            out.writeObject(obj);
        }
        logger.debug("serialized " + path);
    }

    /**
     * A file holding a class this program does not know raises IOException too.
     */
    public static Object deserialize(String path, UpgLogger logger) throws IOException {
        logger.debug("deserializing " + path);
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(path))) {
            return in.readObject();
        } catch (ClassNotFoundException e) {
            throw new IOException(e.getMessage(), e);
        }
    }
}
