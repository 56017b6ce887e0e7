// Replaces the host's database servers: one embedded in-memory H2 database behind both the ORM stand-in and DB.
package kd.bos.db;

import java.io.File;
import java.io.IOException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.orm.impl.OrmStore;

/** The one connection to the in-memory database (all routes share it), and the host-dialect translation. */
public final class HostDatabase {
    private static final String URL = "jdbc:h2:mem:host;DB_CLOSE_DELAY=-1;MODE=MySQL;DATABASE_TO_LOWER=TRUE;"
            + "CASE_INSENSITIVE_IDENTIFIERS=TRUE";
    private static Connection connection;

    private HostDatabase() {
    }

    public static synchronized Connection connection() {
        try {
            if (connection == null || connection.isClosed()) {
                connection = DriverManager.getConnection(URL, "sa", "");
                runScripts(connection);
                layOutEntities();
            }
            return connection;
        } catch (SQLException | IOException | URISyntaxException e) {
            throw new KDException(e, BosErrorCode.sQL, e.getMessage());
        }
    }

    /** Runs the table scripts that the modules ship under sql/ on the class path (raw-SQL tables of any route). */
    private static void runScripts(Connection c) throws SQLException, IOException, URISyntaxException {
        for (String name : resources("sql", ".sql")) {
            try (Statement st = c.createStatement()) {
                st.execute("RUNSCRIPT FROM 'classpath:" + name + "'");
            }
        }
    }

    /** Lays out the tables of every entity definition on the class path, as the host has every deployed one. */
    private static void layOutEntities() throws IOException, URISyntaxException {
        for (String name : resources("metadata", ".json")) {
            String number = name.substring("metadata/".length(), name.length() - ".json".length());
            OrmStore.get().ensureTables(OrmStore.type(number));
        }
    }

    /** The files dir/*ext on the class path, each folder's sorted by name. */
    private static List<String> resources(String dir, String ext) throws IOException, URISyntaxException {
        List<String> all = new ArrayList<>();
        Enumeration<URL> dirs = HostDatabase.class.getClassLoader().getResources(dir);
        while (dirs.hasMoreElements()) {
            URL url = dirs.nextElement();
            List<String> names = new ArrayList<>();
            if ("jar".equals(url.getProtocol())) {
                JarURLConnection conn = (JarURLConnection) url.openConnection();
                conn.setUseCaches(false);
                try (JarFile jar = conn.getJarFile()) {
                    jar.stream().map(JarEntry::getName).filter(n -> n.matches(dir + "/[^/]+\\" + ext)).forEach(names::add);
                }
            } else {
                String[] files = new File(url.toURI()).list((d, n) -> n.endsWith(ext));
                for (String n : files == null ? new String[0] : files) {
                    names.add(dir + "/" + n);
                }
            }
            Collections.sort(names);
            all.addAll(names);
        }
        return all;
    }

    public static PreparedStatement prepare(String sql, Object... params) throws SQLException {
        PreparedStatement ps = connection().prepareStatement(translate(sql));
        if (params != null) {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, toJdbc(params[i]));
            }
        }
        return ps;
    }

    public static Object toJdbc(Object v) {
        if (v instanceof java.util.Date && !(v instanceof java.sql.Timestamp) && !(v instanceof java.sql.Date)) {
            return new java.sql.Timestamp(((java.util.Date) v).getTime());
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? "1" : "0";
        }
        if (v instanceof Character || v instanceof Enum) {
            return v.toString();
        }
        return v;
    }

    private static final Pattern TS = Pattern.compile("\\{\\s*(ts|d|t)\\s*'([^']*)'\\s*}", Pattern.CASE_INSENSITIVE);
    private static final Pattern CONVERT = Pattern.compile("CONVERT\\s*\\(\\s*(DATETIME|VARCHAR|INT|BIGINT)\\s*,",
            Pattern.CASE_INSENSITIVE);
    private static final Pattern TOP = Pattern.compile("\\bselect(\\s+distinct)?\\s+top\\s+(\\d+)(?:\\s*,\\s*(\\d+))?\\s",
            Pattern.CASE_INSENSITIVE);

    /** The few host dialect forms the project's SQL uses, rewritten for H2. */
    public static String translate(String sql) {
        String s = sql;
        Matcher m = TS.matcher(s);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            String kind = m.group(1).equalsIgnoreCase("d") ? "DATE" : m.group(1).equalsIgnoreCase("t") ? "TIME" : "TIMESTAMP";
            m.appendReplacement(sb, kind + " '" + Matcher.quoteReplacement(m.group(2)) + "'");
        }
        m.appendTail(sb);
        s = sb.toString();
        Matcher c = CONVERT.matcher(s);
        sb = new StringBuilder();
        while (c.find()) {
            String t = c.group(1).equalsIgnoreCase("DATETIME") ? "TIMESTAMP" : c.group(1).toUpperCase();
            c.appendReplacement(sb, "CAST_AS_" + t + "(");
        }
        c.appendTail(sb);
        s = topForms(castForms(sb.toString()));
        s = s.replaceAll("(?i)\\bcurdate\\s*\\(\\s*\\)", "CURRENT_DATE")
                .replaceAll("(?i)\\bgetdate\\s*\\(\\s*\\)", "CURRENT_TIMESTAMP")
                .replaceAll("(?i)\\bnow\\s*\\(\\s*\\)", "CURRENT_TIMESTAMP");
        return s;
    }

    /**
     * "select [distinct] top n[,m] ..." reads n rows after skipping m, in a sub-query too: LIMIT n OFFSET m at
     * the end of that select, where its parenthesis closes.
     */
    private static String topForms(String s) {
        Matcher m;
        while ((m = TOP.matcher(s)).find()) {
            int end = m.end();
            boolean quoted = false;
            for (int depth = 0; end < s.length(); end++) {
                char ch = s.charAt(end);
                if (ch == '\'') {
                    quoted = !quoted;
                } else if (!quoted && ch == '(') {
                    depth++;
                } else if (!quoted && ch == ')' && depth-- == 0) {
                    break;
                }
            }
            s = s.substring(0, m.start()) + "select" + (m.group(1) == null ? "" : m.group(1)) + " "
                    + s.substring(m.end(), end) + " LIMIT " + m.group(2)
                    + (m.group(3) == null ? "" : " OFFSET " + m.group(3)) + s.substring(end);
        }
        return s;
    }

    /** CAST_AS_T(x) -> CAST(x AS T), with x reaching to the matching parenthesis. */
    private static String castForms(String s) {
        int i;
        while ((i = s.indexOf("CAST_AS_")) >= 0) {
            int open = s.indexOf('(', i);
            String t = s.substring(i + 8, open);
            int depth = 1;
            int j = open + 1;
            while (j < s.length() && depth > 0) {
                char ch = s.charAt(j);
                if (ch == '(') {
                    depth++;
                } else if (ch == ')') {
                    depth--;
                }
                j++;
            }
            s = s.substring(0, i) + "CAST(" + s.substring(open + 1, j - 1) + " AS " + t + ")" + s.substring(j);
        }
        return s;
    }
}
