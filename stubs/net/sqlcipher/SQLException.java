// Stand-in for SQLCipher's SQLException (net.zetetic:android-database-sqlcipher). The served AAR
// needs its native library, which this host lacks, so the net.sqlcipher stand-ins hand on to
// android.database.sqlite.
package net.sqlcipher;

public class SQLException extends android.database.SQLException {
}
