/*
 * Runs a standalone service that joins a database and a single message-broker topic, then listens
 * on that same topic for XML text messages and handles each by its "type" attribute. main loads
 * the database settings, connects with dbConnect through dbSetUp, then builds the session,
 * publisher and listener in createPublisherAndConsumer. Every handler relies on the shared static
 * session, publisher and database connection being set before messages arrive. The handlers store
 * target positions in gismo_data, read track history back, turn camera pixel positions into
 * latitude and longitude through a homography, and update object attributes. Stored rows are tied
 * to event-log ids obtained from elRegisterEvent, and replies are published as XML to the topic
 * the listener reads.
 */
package com.alvotro.amq;

import static java.lang.Math.asin;
import static java.lang.Math.atan;
import static java.lang.Math.cos;
import static java.lang.Math.pow;
import static java.lang.Math.sin;
import static java.lang.Math.sqrt;
import static java.lang.Math.tan;

import com.alvotro.skm.elog.iface.ELog;
import com.alvotro.skm.fw.iface.Action;
import com.alvotro.skm.fw.iface.FwException;
import com.alvotro.skm.fw.servicing.Client;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.jms.DeliveryMode;
import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * All connection state lives in static fields, so the static main, the static response2525c and
 * the nested listener instance share one session, one publisher and one database connection.
 */
public class amqGisBean {

    /**
     * Assigned once in createPublisherAndConsumer. It creates every outgoing TextMessage,
     * including those built by response2525c, which throws NullPointerException if it runs before
     * this is set.
     */
    private static Session amqSession = null;
    /**
     * Sends to the same topic the consumer listens on, so every reply comes back into onMessage.
     * Reply types with no matching branch fall through the if chain, but a published
     * "targetRegister" message is handled and stored.
     */
    private static MessageProducer amqPublisher = null;
    private static String amqTopicName = null;
    private static String amqUrl = null;
    /**
     * Stays null until dbConnect succeeds. Each later successful dbConnect replaces it.
     */
    private static Connection dbConnection = null;
    /**
     * Created together with each new dbConnection. Only the archive-reset branch uses it.
     */
    private static Statement sqlStatement = null;
    
    public static final Logger log = Logger.getLogger(amqGisBean.class);
    
    /**
     * These four are filled from the properties file in main before dbSetUp runs. dbConnect reads
     * them on every connection attempt.
     */
    private static String jdbcDriver = "";
    private static String jdbcUrl = "";
    private static String jdbcUser = "";
    private static String jdbcPass = "";
    
    /**
     * Startup order matters: logging first, then database settings, then the database connection,
     * and only then the topic subscription, so no message can arrive before dbConnection exists.
     */
    public static void main(String [] args) throws Exception {
        // Root directory for the logging configuration. When the APL variable is unset, the
        // current directory is used.
        String aplHome = System.getenv("APL");
        if (aplHome == null)
        {
            aplHome = ".";
        }
        // Builds APL/common/etc/logger_gismo.conf using the platform separator. For example, APL
        // set to "/srv" gives "/srv/common/etc/logger_gismo.conf" on Unix.
        String loggerConfFile = aplHome + File.separator + "common" + File.separator + "etc" + File.separator + "logger_gismo.conf";
        File fLoggerConf = new File(loggerConfFile);
        // Uses the file only if it both exists and is readable. Otherwise log4j's basic console
        // configuration is applied, so logging always works.
        if (fLoggerConf.exists() && fLoggerConf.canRead()) {
            PropertyConfigurator.configure(loggerConfFile);
        } else {
            BasicConfigurator.configure();
        }
        // The broker address and topic name are fixed here rather than read from configuration.
        amqUrl = "tcp://localhost:61616";
        amqTopicName = "amq.gis.topic";
        // Get parameters from /opt/sarch/etc/skm_master.db.conf
        Properties prop = new Properties();
        // A missing or unreadable file throws out of main before any database or broker connection
        // is attempted.
        InputStream is = new FileInputStream("/opt/sarch/etc/skm_master.db.conf");
        prop.load(is);
        
        // Reads the keys jdbc.driver, jdbc.url, user and password. A missing key yields null for
        // that setting.
        jdbcDriver = prop.getProperty("jdbc.driver");
        jdbcUrl = prop.getProperty("jdbc.url");
        jdbcUser = prop.getProperty("user");
        jdbcPass = prop.getProperty("password");
        is.close();
        
        // dbSetUp ends the process with status 1 if this first connection fails, so the
        // subscription below is never made without a database.
        dbSetUp();
        
        // main returns once the listener is registered and the connection started. From then on,
        // all work happens in onMessage, called by the JMS provider.
        createPublisherAndConsumer();
        
        log.debug("Done!");
    }
    
    /**
     * One instance acts both as the connection's exception listener and as the topic consumer's
     * message listener. Its helpers use the outer static connection and publisher.
     */
    private static class AmqTopicConsumerClass implements MessageListener, ExceptionListener {
        
        /**
         * If there is a JMS Exception, shut down this program.
         */
        public synchronized void onException(JMSException ex) {
            // Any connection-level JMS failure ends the whole process with status 1. There is no
            // reconnect attempt.
            log.debug("JMS Exception occurred.  Shutting down client.");
            System.exit(1);
        }
        
        /**
         * Converts degrees to radians, e.g. 180.0 gives π.
         */
        private Double degToRad(Double deg) {
            return deg * Math.PI / 180.0;
        }
        
        /**
         * Converts radians to degrees, e.g. π/2 gives 90.0.
         */
        private Double radToDeg(Double rad) {
            return rad * 180.0 / Math.PI;
        }
        
        /**
         * Maps an image pixel to latitude and longitude. The pixel is normalized to the [-1,1]
         * square, multiplied by the 3x3 homography, and the first two components are divided by
         * the third. The result map holds the keys lat, lon, distance and tilt.
         */
        private HashMap<String, Double> localToGlobal(Double localX,
                                                      Double localY,
                                                      Double camWidth,
                                                      Double camHeight,
                                                      Double camLatitude,
                                                      Double camLongitude,
                                                      Double[][] homographyMatrix) {
            HashMap<String, Double> globalCoorsMap = new HashMap<String, Double>();
            
            // Homogeneous form of the pixel, with 1.0 as the third component, so the offsets in
            // the normalize and homography matrices apply.
            Double[] h = new Double[]{localX, localY, 1.0};
            h = normalize(h, camWidth, camHeight);
            
            // Worked case: pixel (960,540) on a 1920x1080 image normalizes to (0,0,1), so hBar is
            // the homography's third column and lat = H[0][2]/H[2][2], lon = H[1][2]/H[2][2].
            Double[] hBar = multiply(homographyMatrix, h);
            Double last = hBar[hBar.length - 1];
            
            // With Double arithmetic, a zero third component gives infinity or NaN instead of
            // throwing. Those values then flow into the distance and the published message.
            Double targetLatitude = hBar[0] / last;
            Double targetLongitude = hBar[1] / last;
            // Measures camera-to-target ground distance in meters. Both points are converted to
            // radians because distanceBetween2Points expects radians.
            Double targetDistance = distanceBetween2Points(degToRad(camLatitude), degToRad(camLongitude),
                                                           degToRad(targetLatitude), degToRad(targetLongitude));
            // The tilt is a constant 30.0 degrees; it is not computed from the inputs.
            Double targetTilt = 30.0;
            
            globalCoorsMap.put("lat", targetLatitude);
            globalCoorsMap.put("lon", targetLongitude);
            globalCoorsMap.put("distance", targetDistance);
            globalCoorsMap.put("tilt", targetTilt);
            
            return globalCoorsMap;
        }
        
        /**
         * @param lat1 in Rad
         * @param lot1 in Rad
         * @param lat2 in Rad
         * @param lot2 in Rad
         * @return distance in meters
         */
        private Double distanceBetween2Points(Double lat1, Double lot1, Double lat2, Double lot2) {
            // Haversine great-circle distance using a mean Earth radius of 6371000 m. Example: two
            // points one degree of latitude apart on the same meridian give half-difference
            // 0.0087266 rad, sin 0.0087265, so asin·2·R ≈ 111195 m.
            Double earthRadius = 6371000.00;
            return earthRadius * 2 * asin(sqrt(pow(sin((lat1 - lat2) / 2.0), 2) + cos(lat1) * cos(lat2) * pow(sin((lot1 - lot2) / 2.0), 2)));
        }
        
        /**
         * Fixed 3x3-by-3 product. Only indices 0 to 2 are read, so larger inputs are silently
         * truncated and smaller ones throw ArrayIndexOutOfBoundsException.
         */
        private Double[] multiply(Double[][] matrix, Double[] vector) {
            Double[] productVector = new Double[3];
            
            productVector[0] = matrix[0][0] * vector[0] + matrix[0][1] * vector[1] + matrix[0][2] * vector[2];
            productVector[1] = matrix[1][0] * vector[0] + matrix[1][1] * vector[1] + matrix[1][2] * vector[2];
            productVector[2] = matrix[2][0] * vector[0] + matrix[2][1] * vector[1] + matrix[2][2] * vector[2];
            
            return productVector;
        }
        
        private Double[] normalize(Double[] coors, Double imgWidth, Double imgHeight) {
            // Scales pixel x to 2x/width − 1 and y to 2y/height − 1. For width 1920: x=0 gives −1,
            // x=960 gives 0, x=1920 gives 1. A zero width or height produces infinity.
            Double[][] matrix = new Double[][]{{2 / imgWidth, 0.0, -1.0},
                    {0.0, 2 / imgHeight, -1.0},
                    {0.0, 0.0, 1.0}};
            return multiply(matrix, coors);
        }
        
        /**
         * Loads every attr/val row of one object into a map. If an attribute name repeats, the
         * last row read wins. After a SQLException it prints the stack trace and returns whatever
         * was read so far, possibly an empty map.
         */
        private HashMap<String, String> getAttributes(Integer objectId) {
            PreparedStatement ps_query_attr = null;
            ResultSet rs_attr = null;
            HashMap<String, String> query_attr = new HashMap<String, String>();
            try {
                // The object id is bound as a parameter, so only rows whose obj column equals it
                // are returned.
                ps_query_attr = dbConnection.prepareStatement("SELECT attr, val FROM _obj_attr WHERE obj = ?;");
                ps_query_attr.setInt(1, objectId);
                rs_attr = ps_query_attr.executeQuery();
                if (rs_attr != null) {
                    while (rs_attr.next()) {
                        query_attr.put(rs_attr.getString("attr"), rs_attr.getString("val"));
                    }
                    rs_attr.close();
                }
                ps_query_attr.close();
            } catch (SQLException e) {
                e.printStackTrace();
            }
            return query_attr;
        }
        
        /**
         * Updates only an existing obj/attr row. If no such row exists, zero rows change and
         * nothing is inserted. Failures are logged at debug level and are not reported to the
         * caller.
         */
        private void setAttribute(int obj, String attr, String val) {
            PreparedStatement ps_set_attr = null;
            try {
                ps_set_attr = dbConnection.prepareStatement("UPDATE _obj_attr SET val = ? WHERE obj = ? AND attr = ?;");
                ps_set_attr.setString(1, val);
                ps_set_attr.setInt(2, obj);
                ps_set_attr.setString(3, attr);
                ps_set_attr.executeUpdate();
                ps_set_attr.close();
            } catch (SQLException e) {
                log.debug("DB: " + e.getMessage());
            }
        }
        
        /**
         * Text messages are parsed as XML and routed by the type attribute of the first "message"
         * element. Broker byte messages are checked for a PTZ position reply. Everything else is
         * only logged.
         */
        public void onMessage(Message message) {
            if (message instanceof TextMessage) {
                log.debug("|>");
                TextMessage txtMsg = (TextMessage) message;
                try {
                    log.debug("> message: " + txtMsg.getText());
                    
                    // Parse incoming message
                    String txtMessage = txtMsg.getText();
                    DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
                    // Do not resolve external entities from incoming messages
                    domFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    domFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                    // Together with the two features above, entity references stay unexpanded in
                    // the parsed tree.
                    domFactory.setExpandEntityReferences(false);
                    DocumentBuilder domBuilder = domFactory.newDocumentBuilder();
                    InputSource is = new InputSource();
                    is.setCharacterStream(new StringReader(txtMessage));
                    Document doc = domBuilder.parse(is);
                    // Takes the first "message" element anywhere in the document. If there is
                    // none, or it lacks a type attribute, the resulting NullPointerException is
                    // caught by the outer handler and the message is dropped with a debug log.
                    Node nodeMsg = doc.getElementsByTagName("message").item(0);
                    String msgType  = nodeMsg.getAttributes().getNamedItem("type").getNodeValue();
                    
                    // Stores one target report. An event-log id is obtained first, then every
                    // attribute of the message becomes a column of a new gismo_data row.
                    if (msgType.equalsIgnoreCase("targetRegister")) {
                        NamedNodeMap reg = nodeMsg.getAttributes();

                        String sess_id = reg.getNamedItem("sessionId").getNodeValue();
                        // An empty sessionId is passed to elRegisterEvent as null rather than as
                        // an empty string.
                        if (sess_id.isEmpty())
                        {
                            sess_id = null;
                        }
                        String objid = reg.getNamedItem("objId").getNodeValue();
                        String msg = "AMQ Targeting Video GIS Referencing";
                        String evtType = "0";
                        String type = reg.getNamedItem("targetSource").getNodeValue();
                        // The source code passed to the event log defaults to "4". Only a
                        // targetSource of "vAnalytics" changes it, to "6"; "vGeoRef" and any other
                        // value keep "4".
                        String source = "4";
                        if (type.equals("vAnalytics"))
                        {
                            source = "6";
                        }
                        else if (type.equals("vGeoRef"))
                        {
                            source = "4";
                        }
                        String targetID = reg.getNamedItem("targetId").getNodeValue();
                        // One millisecond timestamp serves both as the event time and as the
                        // stored time column, so the two agree.
                        String time = String.valueOf(System.currentTimeMillis());
                        String elEventId = elRegisterEvent(sess_id, objid, source, msg, evtType, type, targetID, time);

                        // A null id means registration failed, and then nothing is stored for this
                        // message.
                        if (elEventId != null)
                        {
                            // Column names are taken from the message's own attribute names,
                            // lowercased. For example, type='targetRegister' objId='5'
                            // targetId='t1' produces "insert into gismo_data (time, objid,
                            // targetid, targeteleventid) values(<ms>, ?, ?, ?);". An attribute
                            // that matches no column makes the insert fail, and the error is
                            // logged below.
                            String query = "insert into gismo_data";
                            String parms = " (time, ";
                            String vals = " values(" + time + ", ";
                            List<String> values = new ArrayList<String>();

                            // Columns and values are appended in the same pass, so placeholder
                            // order always matches the order of the values list, whatever order
                            // the attribute map uses.
                            for (int i = 0; i < reg.getLength(); i++)
                            {
                                // Skips any attribute whose value is "targetRegister". This
                                // excludes the type attribute, but also any other attribute that
                                // happens to carry that value.
                                if (reg.item(i).getNodeType() == Node.ATTRIBUTE_NODE && !reg.item(i).getNodeValue().equalsIgnoreCase("targetRegister"))
                                {
                                    if (!reg.item(i).getNodeName().equalsIgnoreCase("propChange"))
                                    {
                                        String nm = reg.item(i).getNodeName().toLowerCase();
                                        String val = reg.item(i).getNodeValue();
                                        parms += nm + ", ";
                                        vals += "?, ";
                                        values.add(val);
                                    }
                                }
                            }
                            // The event id always goes last, bound after all attribute values.
                            parms += "targetElEventId)";
                            vals += "?)";
                            query += parms + vals + ";";
                            
                            try {
                                // If there is no connection, this message's row is not written. A
                                // reconnect is tried for later messages, and the process exits
                                // with status 1 if it fails.
                                if (dbConnection != null) {
                                    
                                    PreparedStatement psInsert = dbConnection.prepareStatement(query);
                                    int idx = 1;
                                    for (String v : values) {
                                        // Each value is bound as a string with Types.OTHER rather
                                        // than as a specific SQL type.
                                        psInsert.setObject(idx++, v, Types.OTHER);
                                    }
                                    psInsert.setObject(idx, elEventId, Types.OTHER);
                                    psInsert.executeUpdate();
                                    psInsert.close();
                                    
                                } else {
                                    log.debug("Failed to make DB connection!");
                                    if (!dbConnect()) {
                                        System.exit(1);
                                    }                            }
                            } catch (SQLException e) {
                                log.error(e.getMessage());
                            }
                        }
                        else
                        {
                            log.error("=====> ERROR in targetingUgs: Invalid eventId");
                        }
                    }
                    else if (msgType.equalsIgnoreCase("targetArchRequest")) {
                        
                        // Parse the incoming message in order to copy the values of all attributes
                        String innerBlockText = nodeMsg.getFirstChild().getTextContent();
                        String[] eventIds = innerBlockText.split("_");
                        if (eventIds.length > 0) {
                            // Get attributes from incoming message data
                            String uid = nodeMsg.getAttributes().getNamedItem("uid").getNodeValue();
                            String sid = nodeMsg.getAttributes().getNamedItem("sid").getNodeValue();
                            
                            // Get start time and end time and convert to milliseconds - multiply by 1000!!!
                            long timeStart = Long.valueOf(nodeMsg.getAttributes().getNamedItem("timestart").getNodeValue()) * 1000;
                            long timeEnd = Long.valueOf(nodeMsg.getAttributes().getNamedItem("timeend").getNodeValue()) * 1000;
                            
                            // Build the query
                            String query = "select ";
                            query += "time, ";
                            query += "objid, ";
                            query += "targetid, ";
                            query += "targetsymbolid, ";
                            query += "targetsymboldescr, ";
                            query += "targetlatitude, ";
                            query += "targetlongitude, ";
                            query += "targetaltitude, ";
                            query += "targetdistance, ";
                            query += "targettype, ";
                            query += "targetspeed, ";
                            query += "targetcourse, ";
                            query += "targetsource, ";
                            query += "targeteleventid ";
                            query += "from gismo_data ";
                            query += "where(";
                            query += "time>" + timeStart + " ";
                            query += "and ";
                            query += "time<=" + timeEnd + " ";
                            query += "and (";
                            // One placeholder per id, joined with "or". The last one also closes
                            // both the id group and the where clause. Three ids give
                            // "targeteleventid=? or targeteleventid=? or targeteleventid=?)) ".
                            for (int i = 0; i < eventIds.length; i++) {
                                if (i < eventIds.length - 1) {
                                    query += "targeteleventid=? or ";
                                } else {
                                    query += "targeteleventid=?)) ";
                                }
                            }
                            // Newest rows come first, which the duplicate check below relies on.
                            query += "order by time desc;";
                            
                            // Placeholders are bound in the same order as the split ids, starting
                            // at index 1.
                            PreparedStatement psHistory = dbConnection.prepareStatement(query);
                            for (int i = 0; i < eventIds.length; i++) {
                                psHistory.setObject(i + 1, eventIds[i], Types.OTHER);
                            }
                            ResultSet history = psHistory.executeQuery();
                            
                            // card collects one comma-separated record per target, joined by "|".
                            // Because rows arrive newest first and each targetId is kept only
                            // once, every target contributes only its latest row in the time
                            // range.
                            String card = "";
                            HashSet<String> targetIds = new HashSet<String>();
                            ResultSetMetaData rsmd;
                            if (history != null) {
                                rsmd = history.getMetaData();
                                // Columns 4 onward are appended in select order, from
                                // targetsymbolid through targeteleventid. A record looks like
                                // "time,objid,targetid,symbol,descr,lat,lon,alt,distance,type,speed,course,source,eventid".
                                int columnsNumber = rsmd.getColumnCount();
                                while (history.next()) {
                                    String time = String.valueOf(history.getLong(1));
                                    String objId = history.getString(2);
                                    String targetId = history.getString(3);
                                    if (targetIds.contains(targetId) == false)
                                    {
                                        targetIds.add(targetId);
                                        card += time + "," + objId + "," + targetId;
                                        for (int i = 4; i <= columnsNumber; i++)
                                        {
                                            card += "," + history.getString(i);
                                        }
                                                
                                        card += "|";
                                    }
                                }
                                // A non-empty card always ends with "|", so dropping the last
                                // character removes only that trailing separator.
                                if (!card.equals("") && card.length() > 1) {
                                    // Remove the last | character from the String
                                    card = card.substring(0, card.length() - 1);
                                }
                                history.close();
                                psHistory.close();
                            } else {
                                log.debug("=====> WARNING in targetArchRequest: No records available for this user - session, or table is empty.");
                            }
                            
                            // Make sure we always have a message for the MessageConsumer even if it is an empty message!
                            amqPublisher.setDeliveryMode(DeliveryMode.NON_PERSISTENT);
                            // The reply is sent even when no rows matched. In that case the
                            // element is empty, e.g. "<message type='targetArchResponse' uid='u'
                            // sid='s'></message>".
                            String topicMessage = "<message type='targetArchResponse' uid='" + uid + "' sid='" + sid + "'>" + card + "</message>";
                            TextMessage targetArchMessage = amqSession.createTextMessage(topicMessage);
                            amqPublisher.send(targetArchMessage);
                        }
                        else {
                            log.debug("=====> WARNING in targetArchRequest: EventLog eventIds list is empty\n");
                        }
                    }
                    else if (msgType.equalsIgnoreCase("targetArchSingleTrailRequest")) {
                        
                        // At most 200 rows are read from the database, and at most 100 distinct
                        // positions are kept from them.
                        long maxRows = 200;
                        long maxPoints = 100;
                        
                        // Parse the incoming message in order to copy the values of all attributes
                        // Get attributes from incoming message data
                        String uid = nodeMsg.getAttributes().getNamedItem("uid").getNodeValue();
                        String sid = nodeMsg.getAttributes().getNamedItem("sid").getNodeValue();
                        String eventId = nodeMsg.getAttributes().getNamedItem("eventid").getNodeValue();
                        
                        // Build the query
                        String query = "select distinct ";
                        query += "time, ";
                        query += "targetlatitude, ";
                        query += "targetlongitude ";
                        query += "from gismo_data ";
                        query += "where(";
                        // The single event id is bound below, and distinct removes rows that
                        // repeat the same time and position.
                        query += "targeteleventid=?) ";
                        query += "order by time desc limit " + maxRows + ";";
                        
                        PreparedStatement psHistory = dbConnection.prepareStatement(query);
                        psHistory.setObject(1, eventId, Types.OTHER);
                        ResultSet history = psHistory.executeQuery();
                        
                        int nCurrent = 0;
                        String card = "";
                        if (history != null) {
                            while (history.next()) {
                                String latitude = history.getString(2);
                                String longitude = history.getString(3);
                                
                                // Rows with an empty latitude or longitude string are skipped and
                                // do not count toward the limit.
                                if (latitude.length() > 0 && longitude.length() > 0)
                                {
                                    String pos = latitude + "," + longitude;
                                    
                                    // Wrapping card with a leading "|" makes the check match whole
                                    // "lat,lon" entries only. With card "1,2|3,4|" and pos "3,4",
                                    // "|1,2|3,4|" contains "|3,4|", so the duplicate is skipped,
                                    // while "13,4" would not match.
                                    if (("|" + card).contains("|" + pos + "|") == false)
                                    {
                                        // The counter counts distinct positions only. Finding the
                                        // 101st ends the loop without adding it.
                                        nCurrent ++;
                                        if (nCurrent > maxPoints)
                                        {
                                            break;
                                        }
                                        else
                                        {
                                            card += pos + "|";
                                        }
                                    }
                                }
                            }
                            // Removes the trailing separator left by the last appended position.
                            if (!card.equals("") && card.length() > 1) {
                                // Remove the last | character from the String
                                card = card.substring(0, card.length() - 1);
                            }
                            history.close();
                            psHistory.close();
                        } else {
                            log.debug("=====> WARNING in targetArchSingleTrailRequest: No records available for this user - session, or table is empty.");
                        }
                        
                        // Make sure we always have a message for the MessageConsumer even if it is an empty message!
                        String topicMessage = "<message type='targetArchSingleTrailResponse' uid='" + uid + "' sid='" + sid + "'>" + card + "</message>";
                        TextMessage targetArchSingleTrailMessage = amqSession.createTextMessage(topicMessage);
                        amqPublisher.send(targetArchSingleTrailMessage);
                    }
                    else if (msgType.equalsIgnoreCase("amqGisResetArchive")) {
                        String uid = nodeMsg.getAttributes().getNamedItem("uid").getNodeValue();
                        String sid = nodeMsg.getAttributes().getNamedItem("sid").getNodeValue();
                        
                        // Delete all archived data
                        String query = "delete from gismo_data;";
                        log.debug("Executing this command: " + query + "\n");
                        sqlStatement.executeUpdate(query);
                        
                        String topicMessage = "<message type='amqGisResetArchiveResponse' uid='" + uid + "' sid='" + sid + "'/>";
                        TextMessage textmsg = amqSession.createTextMessage(topicMessage);
                        log.debug("Response message: -- " + textmsg.getText());
                        amqPublisher.send(textmsg);
                    }
                    else if (msgType.equalsIgnoreCase("gisTrgtAnalytics")) {
                        NamedNodeMap map = nodeMsg.getAttributes();

                        // A non-numeric objid or a non-numeric size or coordinate throws
                        // NumberFormatException, which the outer catch logs, dropping the message.
                        Integer objId = Integer.parseInt(map.getNamedItem("objid").getNodeValue());
                        String targetId = map.getNamedItem("targetid").getNodeValue();
                        Double camWidth = Double.parseDouble(map.getNamedItem("camwidth").getNodeValue());
                        Double camHeight = Double.parseDouble(map.getNamedItem("camheight").getNodeValue());
                        Double localX = Double.parseDouble(map.getNamedItem("xcoord").getNodeValue());
                        Double localY = Double.parseDouble(map.getNamedItem("ycoord").getNodeValue());

                        HashMap<String, String> objAttributes = getAttributes(objId);
                        String calibration = objAttributes.get("CAM_GEO_CALIBRATION");
                        String targets = objAttributes.get("CAM_GEO_REFERENCE_TARGETS");

                        // Stops silently, with no reply, unless calibration is not "no" and
                        // reference targets is exactly "yes". If either attribute is missing, the
                        // null value throws NullPointerException here, which the outer catch logs.
                        if (calibration.equals("no") || targets.equals("yes") == false) {
                            //CAM_GEO_CALIBRATION or CAM_GEO_REFERENCE_TARGETS are not applied.
                            return;
                        }

                        Double camTilt = Double.parseDouble(objAttributes.get("CAM_GEO_TILT"));
                        Double camLatitude = Double.parseDouble(objAttributes.get("CAM_GEO_LAT"));
                        Double camLongitude = Double.parseDouble(objAttributes.get("CAM_GEO_LONG"));
                        Double camAltitude = Double.parseDouble(objAttributes.get("CAM_GEO_ALT"));
                        Double camFOVX = Double.parseDouble(objAttributes.get("CAM_GEO_HFOV"));
                        Double camAzimuth = Double.parseDouble(objAttributes.get("CAM_GEO_AZIMUTH"));
                        // Derives the vertical field of view from the horizontal one and the
                        // aspect ratio: 2·atan(h·tan(FOVx/2)/w). Example: FOVx 90° on 1920x1080
                        // gives tan 45° = 1, ratio 0.5625, atan ≈ 29.36°, so FOVy ≈ 58.7°.
                        Double camFOVY = radToDeg(2 * atan((camHeight * tan(degToRad(camFOVX / 2.0))) / camWidth));

                        // The calibration JSON is keyed by the object id as a string, e.g.
                        // {"5":{"H":[[...],[...],[...]]}}. Its "H" entry holds the homography as
                        // an array of rows.
                        JSONObject json = new JSONObject(objAttributes.get("GEO_CALIBRATOR_CONFIG"));
                        json = json.getJSONObject(objId.toString());
                        JSONArray homographJArray = json.getJSONArray("H");

                        // Starts as all zeros, so a shorter "H" leaves the missing cells at 0.0.
                        // More than three rows or columns throws ArrayIndexOutOfBoundsException,
                        // which the outer catch handles.
                        Double[][] homographyMatrix = new Double[][]{{0.0, 0.0, 0.0},
                                                                     {0.0, 0.0, 0.0},
                                                                     {0.0, 0.0, 0.0}};

                        for (int i = 0; i < homographJArray.length(); i++) {
                            JSONArray array = homographJArray.getJSONArray(i);
                            for (int j = 0; j < array.length(); j++) {
                                homographyMatrix[i][j] = array.getDouble(j);
                            }
                        }

                        HashMap<String, Double> globalCoordinates = localToGlobal(localX,
                                                                                  localY,
                                                                                  camWidth,
                                                                                  camHeight,
                                                                                  camLatitude,
                                                                                  camLongitude,
                                                                                  homographyMatrix);

                        Double targetLatitude   = globalCoordinates.get("lat");
                        Double targetLongitude  = globalCoordinates.get("lon");
                        // Altitude is not computed; it is always reported as 0.0.
                        Double targetAltitude = 0.0;
                        Double targetDistance   = globalCoordinates.get("distance");

                        // The published message uses type targetRegister and targetSource
                        // vAnalytics. The listener therefore receives it back, registers event
                        // source "6", and stores it through the targetRegister branch, with each
                        // attribute name lowercased into a column name. The empty sessionId
                        // becomes a null session there, and propChange is skipped.
                        String targetsInfo = "";
                        {
                            targetsInfo = "<message type='targetRegister' propChange='undefined' userId='' userName='' sessionId='' objId='" + objId + "' ";

                            targetsInfo += "cameraFovX='" + camFOVX + "' ";
                            targetsInfo += "cameraFovY='" + camFOVY + "' ";
                            targetsInfo += "cameraTiltAngel='" + camTilt + "' ";
                            targetsInfo += "cameraAzimuthAngle='" + camAzimuth + "' ";
                            targetsInfo += "cameraLatitude='" + camLatitude + "' ";
                            targetsInfo += "cameraLongitude='" + camLongitude + "' ";
                            targetsInfo += "cameraHeight='" + camAltitude + "' ";

                            targetsInfo += "cameraResolutionWidth='" + camWidth + "' ";
                            targetsInfo += "cameraResolutionHeight='" + camHeight + "' ";

                            targetsInfo += "imageX='" + localX + "' ";
                            targetsInfo += "imageY='" + localY + "' ";

                            targetsInfo += "targetLatitude='" + targetLatitude + "' ";
                            targetsInfo += "targetLongitude='" + targetLongitude + "' ";
                            targetsInfo += "targetAltitude='" + targetAltitude + "' ";
                            targetsInfo += "targetDistance='" + targetDistance + "' ";
                            targetsInfo += "targetSymbolDescr='desc' ";
                            targetsInfo += "targetId='" + targetId + "' ";

                            targetsInfo += "targetSymbolId='SUGPES----' ";
                            targetsInfo += "targetSource='vAnalytics' />";
                        }

                        TextMessage textmsg = amqSession.createTextMessage(targetsInfo);
                        amqPublisher.send(textmsg);
                    } else if (msgType.equalsIgnoreCase("amqPing")) {
                        String sid = nodeMsg.getAttributes().getNamedItem("sid").getNodeValue();
                        String topicMsg = "<message type='amqPingResponse' sid='" + sid + "'/>";
                        TextMessage textmsg = amqSession.createTextMessage(topicMsg);
                        amqPublisher.send(textmsg);
                    } else if (msgType.equalsIgnoreCase("gisTrgtRadar")) {
                        NamedNodeMap rad = nodeMsg.getAttributes();
                        String radTime = rad.getNamedItem("time").getNodeValue();
                        String radId = rad.getNamedItem("id").getNodeValue();
                        String radLat = rad.getNamedItem("lat").getNodeValue();
                        String radLon = rad.getNamedItem("lon").getNodeValue();
                        String radTarget = "Radar";
                        String radSpeed = rad.getNamedItem("speed").getNodeValue();
                        String radCourse = rad.getNamedItem("course").getNodeValue();

                        String radObjId = rad.getNamedItem("objid").getNodeValue();
                        String elSource = "3";
                        String elTarget = "SpotterRF";
                        String elMsg = "targetId: " + radId;
                        String elType = "0";

                        // Because elRegisterEvent looks up gismo_data by target id, the first
                        // report for a radar id creates an event and later reports reuse and
                        // update the same event id.
                        String currentTime = String.valueOf(System.currentTimeMillis());
                        String elEventId = elRegisterEvent(null, radObjId, elSource, elMsg, elType, elTarget, radId, currentTime);
                        if (elEventId != null) {
                            String query = "insert into gismo_data ";

                            query += "(time, ";
                            query += "userId, ";
                            query += "userName, ";
                            query += "objId, ";

                            query += "targetId, ";
                            query += "targetSymbolId, ";
                            query += "targetSymbolDescr, ";
                            query += "targetLatitude, ";
                            query += "targetLongitude, ";
                            query += "targetAltitude, ";
                            query += "targetType, ";
                            query += "targetSpeed, ";
                            query += "targetCourse, ";

                            query += "targetElEventId, ";

                            query += "targetSource) ";
                            // Only the column list is lowercased. It is done before the values are
                            // appended, so literals such as 'Radar' keep their case.
                            query = query.toLowerCase();

                            query += "values(";
                            query += currentTime + ", ";
                            // Literal column values: userId '-1', userName 'Radar', symbol id,
                            // description, altitude '0.0' and type. The seven placeholders are
                            // bound below in the order objid, targetid, latitude, longitude,
                            // speed, course, event id.
                            query += "'-1', ";
                            query += "'Radar', ";
                            query += "?, ";
                            query += "?, ";
                            query += "'SUGPESR---', ";
                            query += "'desc', ";
                            query += "?, ";
                            query += "?, ";
                            query += "'0.0', ";
                            query += "'" + radTarget + "', ";
                            query += "?, ";
                            query += "?, ";

                            query += "?, ";

                            query += "'Radar');";

                            try {
                                if (dbConnection != null) {
                                    PreparedStatement psInsert = dbConnection.prepareStatement(query);
                                    // Placeholder indices follow the order in which "?" appears in
                                    // the values list above; reordering either side would shift
                                    // data into the wrong columns.
                                    psInsert.setObject(1, radObjId, Types.OTHER);
                                    psInsert.setObject(2, radId, Types.OTHER);
                                    psInsert.setObject(3, radLat, Types.OTHER);
                                    psInsert.setObject(4, radLon, Types.OTHER);
                                    psInsert.setObject(5, radSpeed, Types.OTHER);
                                    psInsert.setObject(6, radCourse, Types.OTHER);
                                    psInsert.setObject(7, elEventId, Types.OTHER);
                                    psInsert.executeUpdate();
                                    psInsert.close();
                                } else {
                                    log.debug("Failed to make DB connection!");
                                    if (!dbConnect()) {
                                        System.exit(1);
                                    }
                                }
                            } catch (SQLException e) {
                                log.error(e.getMessage());
                            }

                            // The reply uses the received values rather than stored ones. It is
                            // sent whenever an event id was obtained, even if the insert failed or
                            // was skipped.
                            String topicMessage = "";
                            topicMessage += "<message type='targetingRadarResponse' ";
                            topicMessage += "time='" + radTime + "' ";
                            topicMessage += "id='" + radId + "' ";
                            topicMessage += "lat='" + radLat + "' ";
                            topicMessage += "lon='" + radLon + "' ";
                            topicMessage += "target='" + radTarget + "' ";
                            topicMessage += "speed='" + radSpeed + "' ";
                            topicMessage += "course='" + radCourse + "' ";
                            topicMessage += "/>";
                            TextMessage textmsg = amqSession.createTextMessage(topicMessage);
                            log.debug("eventId: " + elEventId + " Radar_msg: " + textmsg.getText());
                            amqPublisher.send(textmsg);
                        } else {
                            log.error("=====> ERROR in targetingRadar: Invalid eventId");
                        }
                    } else if (msgType.equalsIgnoreCase("gisTrgtMobile")) {
                        NamedNodeMap mbl = nodeMsg.getAttributes();
                        String mblObjId = mbl.getNamedItem("objid").getNodeValue();
                        String mblLat = mbl.getNamedItem("lat").getNodeValue();
                        String mblLon = mbl.getNamedItem("lon").getNodeValue();
                        String mblAlt = mbl.getNamedItem("alt").getNodeValue();
                        String mblPts = mbl.getNamedItem("pts").getNodeValue();

                        // Each call parses the object id again. A non-numeric id throws before any
                        // attribute is written, and the message is dropped.
                        setAttribute(Integer.parseInt(mblObjId), "CAM_GEO_LAT", mblLat);
                        setAttribute(Integer.parseInt(mblObjId), "CAM_GEO_LONG", mblLon);
                        setAttribute(Integer.parseInt(mblObjId), "CAM_GEO_ALT", mblAlt);
                        // Stores the position as JSON text, e.g. lat 32.1, lon 34.8, alt 10, pts
                        // 99 gives {"lat":32.1,"lng":34.8,"alt":10,"time":99}. The values are
                        // inserted as received, without quotes.
                        setAttribute(Integer.parseInt(mblObjId), "STAT_GEO_POSITION", "{\"lat\":" + mblLat + ",\"lng\":" + mblLon + ",\"alt\":" + mblAlt + ",\"time\":" + mblPts + "}");

                        String currentTime = String.valueOf(System.currentTimeMillis());
                        // A target id of "MBL_" plus the object id gives each device one stable
                        // id, so repeated reports share a single event-log event.
                        String mblId = "MBL_" + mblObjId;
                        String currentType = "Mobile_Device";

                        String elSource = "3";
                        String elTarget = currentType;
                        String elMsg = "targetId: " + mblId;
                        String elType = "0";
                        String elEventId = elRegisterEvent(null, mblObjId, elSource, elMsg, elType, elTarget, mblId, currentTime);
                        if (elEventId != null) {
                            String query = "insert into gismo_data ";

                            query += "(time, ";
                            query += "userId, ";
                            query += "userName, ";
                            query += "objId, ";
                            query += "targetId, ";
                            query += "targetSymbolId, ";
                            query += "targetSymbolDescr, ";
                            query += "targetLatitude, ";
                            query += "targetLongitude, ";
                            query += "targetAltitude, ";
                            query += "targetType, ";

                            query += "targetElEventId, ";
                            query += "targetSource) ";
                            // As in the radar branch, only the column names are lowercased,
                            // leaving the 'Mobile_Device' and 'Mobile' literals unchanged.
                            query = query.toLowerCase();

                            query += "values(";
                            query += currentTime + ", ";
                            query += "'-1', ";
                            query += "'" + currentType + "', ";
                            query += "?, ";
                            query += "?, ";
                            query += "'SUGPESE---', ";
                            query += "'desc', ";
                            query += "?, ";
                            query += "?, ";
                            query += "?, ";
                            query += "'" + currentType + "', ";
                            query += "?, ";
                            query += "'Mobile');";

                            try {
                                if (dbConnection != null) {
                                    PreparedStatement psInsert = dbConnection.prepareStatement(query);
                                    // The six placeholders are bound in order: objid, targetid,
                                    // latitude, longitude, altitude, event id.
                                    psInsert.setObject(1, mblObjId, Types.OTHER);
                                    psInsert.setObject(2, mblId, Types.OTHER);
                                    psInsert.setObject(3, mblLat, Types.OTHER);
                                    psInsert.setObject(4, mblLon, Types.OTHER);
                                    psInsert.setObject(5, mblAlt, Types.OTHER);
                                    psInsert.setObject(6, elEventId, Types.OTHER);
                                    psInsert.executeUpdate();
                                    psInsert.close();
                                } else {
                                    log.debug("Failed to make DB connection!");
                                    if (!dbConnect()) {
                                        System.exit(1);
                                    }
                                }
                            } catch (SQLException e) {
                                log.error(e.getMessage());
                            }

                            // Confirms the stored position to listeners. It is sent whenever an
                            // event id was obtained, regardless of the insert's outcome.
                            String topicMsg = "";
                            topicMsg += "<message type='gisTrgtMobileResponse' ";
                            topicMsg += "id='" + mblId + "' ";
                            topicMsg += "objid='" + mblObjId + "' ";
                            topicMsg += "lat='" + mblLat + "' ";
                            topicMsg += "lon='" + mblLon + "' ";
                            topicMsg += "target='" + currentType + "' ";
                            topicMsg += "/>";
                            TextMessage textmsg = amqSession.createTextMessage(topicMsg);
                            log.debug("eventId: " + elEventId + " Mobile_msg: " + textmsg.getText());
                            amqPublisher.send(textmsg);
                        } else {
                            log.error("=====> ERROR in targetingMobileDevice: Invalid eventId");
                        }
                    } else if (msgType.equalsIgnoreCase("gisTrgtAvatar")) {
                        NamedNodeMap avtr = nodeMsg.getAttributes();
                        String avtrObjId = avtr.getNamedItem("objid").getNodeValue();
                        String avtrLat = avtr.getNamedItem("lat").getNodeValue();
                        String avtrLon = avtr.getNamedItem("lon").getNodeValue();
                        String avtrAlt = avtr.getNamedItem("alt").getNodeValue();
                        String avtrPts = avtr.getNamedItem("pts").getNodeValue();

                        // The object's stored position attributes are updated before the event is
                        // registered, so they change even if registration later fails.
                        setAttribute(Integer.parseInt(avtrObjId), "CAM_GEO_LAT", avtrLat);
                        setAttribute(Integer.parseInt(avtrObjId), "CAM_GEO_LONG", avtrLon);
                        setAttribute(Integer.parseInt(avtrObjId), "CAM_GEO_ALT", avtrAlt);
                        setAttribute(Integer.parseInt(avtrObjId), "STAT_GEO_POSITION", "{\"lat\":" + avtrLat + ",\"lng\":" + avtrLon + ",\"alt\":" + avtrAlt + ",\"time\":" + avtrPts + "}");

                        String currentTime = String.valueOf(System.currentTimeMillis());
                        String avtrId = "AVTR_" + avtrObjId;
                        String currentType = "Avatar";

                        String elSource = "3";
                        String elTarget = currentType;
                        String elMsg = "targetId: " + avtrId;
                        String elType = "0";
                        String elEventId = elRegisterEvent(null, avtrObjId, elSource, elMsg, elType, elTarget, avtrId, currentTime);
                        if (elEventId != null) {
                            String query = "insert into gismo_data ";

                            query += "(time, ";
                            query += "userId, ";
                            query += "userName, ";
                            query += "objId, ";
                            query += "targetId, ";
                            query += "targetSymbolId, ";
                            query += "targetSymbolDescr, ";
                            query += "targetLatitude, ";
                            query += "targetLongitude, ";
                            query += "targetAltitude, ";
                            query += "targetType, ";

                            query += "targetElEventId, ";
                            query += "targetSource) ";
                            // Column names only are lowercased, so the quoted 'Avatar' literals
                            // appended afterwards keep their case.
                            query = query.toLowerCase();

                            query += "values(";
                            query += currentTime + ", ";
                            query += "'-1', ";
                            query += "'" + currentType + "', ";
                            query += "?, ";
                            query += "?, ";
                            query += "'SUGPEVCJL-', ";
                            query += "'desc', ";
                            query += "?, ";
                            query += "?, ";
                            query += "?, ";
                            query += "'" + currentType + "', ";
                            query += "?, ";
                            query += "'Avatar');";

                            try {
                                if (dbConnection != null) {
                                    PreparedStatement psInsert = dbConnection.prepareStatement(query);
                                    // Bound in the same order as the mobile branch: objid,
                                    // targetid, latitude, longitude, altitude, event id.
                                    psInsert.setObject(1, avtrObjId, Types.OTHER);
                                    psInsert.setObject(2, avtrId, Types.OTHER);
                                    psInsert.setObject(3, avtrLat, Types.OTHER);
                                    psInsert.setObject(4, avtrLon, Types.OTHER);
                                    psInsert.setObject(5, avtrAlt, Types.OTHER);
                                    psInsert.setObject(6, elEventId, Types.OTHER);
                                    psInsert.executeUpdate();
                                    psInsert.close();
                                } else {
                                    log.debug("Failed to make DB connection!");
                                    if (!dbConnect()) {
                                        System.exit(1);
                                    }
                                }
                            } catch (SQLException e) {
                                log.error(e.getMessage());
                            }

                            // The reply echoes the received coordinates and the derived avatar id
                            // so subscribers can place the avatar.
                            String topicMsg = "";
                            topicMsg += "<message type='gisTrgtAvatarResponse' ";
                            topicMsg += "id='" + avtrId + "' ";
                            topicMsg += "objid='" + avtrObjId + "' ";
                            topicMsg += "lat='" + avtrLat + "' ";
                            topicMsg += "lon='" + avtrLon + "' ";
                            topicMsg += "target='" + currentType + "' ";
                            topicMsg += "/>";
                            TextMessage textmsg = amqSession.createTextMessage(topicMsg);
                            log.debug("eventId: " + elEventId + " Avatar_msg: " + textmsg.getText());
                            amqPublisher.send(textmsg);
                        } else {
                            log.error("=====> ERROR in targetingAvatarDevice: Invalid eventId");
                        }
                    } else if (msgType.equalsIgnoreCase("gisTrgtUgs")) {
                    }
                } catch (Exception e) {
                    log.debug("Error reading message: " + e);
                }
            } else {
                // Broker byte messages are recognized by their toString text rather than by type
                // checks, and only they are examined further.
                if (message.toString().contains("ActiveMQBytesMessage")) {
                    try {
                        log.debug("|----- STOMP message: " + message.toString());
                        // The check matches the text anywhere in the message's string form. The
                        // reply copies eleven string properties, and a missing property appears as
                        // the text "null".
                        if (message.toString().contains("gisPtzFbPosGetResponse")) {
                            String amqGisPtzStompResponse = "";
                            amqGisPtzStompResponse += "<message type='amqGisPtzStompResponse' ";
                            amqGisPtzStompResponse += "usid='" + message.getStringProperty("usid") + "' ";
                            amqGisPtzStompResponse += "id='" + message.getStringProperty("id") + "' ";
                            amqGisPtzStompResponse += "fov='" + message.getStringProperty("fov") + "' ";
                            amqGisPtzStompResponse += "az='" + message.getStringProperty("az") + "' ";
                            amqGisPtzStompResponse += "el='" + message.getStringProperty("el") + "' ";
                            amqGisPtzStompResponse += "zoom='" + message.getStringProperty("zoom") + "' ";
                            amqGisPtzStompResponse += "focus='" + message.getStringProperty("focus") + "' ";
                            amqGisPtzStompResponse += "range='" + message.getStringProperty("range") + "' ";
                            amqGisPtzStompResponse += "time='" + message.getStringProperty("time") + "' ";
                            amqGisPtzStompResponse += "camt='" + message.getStringProperty("camt") + "' ";
                            amqGisPtzStompResponse += "s2x='" + message.getStringProperty("s2x") + "' ";
                            amqGisPtzStompResponse += "/>";
                            TextMessage textmsg = amqSession.createTextMessage(amqGisPtzStompResponse);
                            log.debug("----- amqGisPtzStompResponse: -- " + textmsg.getText());
                            amqPublisher.send(textmsg);
                        } else {
                            log.debug("STOMP Received: " + message);
                        }
                    } catch (JMSException e) {
                        log.error("=====> ERROR in amqGisPtzPos: " + e.getMessage());
                    }
                } else {
                    log.debug("Received: " + message);
                }
            }
        }
    }
    
    /**
     * Publishes an r2525c reply for a session. If dot[0] is set, dot[0] to dot[3] become icon
     * attributes; otherwise dot[4] is sent as err. The array must have at least four or five
     * elements. Only JMSException is caught, so calling this before the session exists throws
     * NullPointerException to the caller.
     */
    public static void response2525c (String [] dot, String sid) {
        TextMessage amqGisSIDCResponse = null;
        
        String topicMsg = "<message type='r2525c' ";
        topicMsg += "sid='" + sid + "' ";

        if (dot[0] != null)
        {
            topicMsg += "icon='" + dot[0] + "' ";
            topicMsg += "ic1='" + dot[1] + "' ";
            topicMsg += "ic2='" + dot[2] + "' ";
            topicMsg += "ic3='" + dot[3] + "'/>";

        }
        else
        {
            topicMsg += "err='" + dot[4] + "'/>";
	}

        try {
                amqGisSIDCResponse = amqSession.createTextMessage(topicMsg);
                amqPublisher.send(amqGisSIDCResponse);
        }
        catch (JMSException e) {
                log.error("=====> ERROR in response2525c : " + e.getMessage());
        }
    }

    /**
     * Makes one connection attempt and ends the process with status 1 on failure, so the rest of
     * startup can assume dbConnection is set.
     */
    private static void dbSetUp() {
        // Connect to database - test connection
        if (!dbConnect()) {
            System.exit(1);
        }
    }
    
    /**
     * Builds the single non-transacted session, the publisher and the consumer on the one topic.
     * The listener is attached before the connection starts, so delivery begins only once it is in
     * place. Any JMS failure here ends the process with status 1.
     */
    private static void createPublisherAndConsumer() {
        // Create the connection factory
        ActiveMQConnectionFactory connectionFactory = new ActiveMQConnectionFactory(amqUrl);
        // Producer sends do not wait for the broker to confirm receipt.
        connectionFactory.setUseAsyncSend(true);
        
        try {
            
            // Create the connection and session
            javax.jms.Connection amqConnection = connectionFactory.createConnection();
            // AUTO_ACKNOWLEDGE means each message is acknowledged when onMessage returns,
            // including when it was dropped after an error.
            amqSession = amqConnection.createSession(false, Session.AUTO_ACKNOWLEDGE);
            
            // Create the topic
            Topic topic = amqSession.createTopic(amqTopicName);
            
            // Create the aMqTopicPublisher
            amqPublisher = amqSession.createProducer(topic);
            // Replies are not stored by the broker, so subscribers that are offline when a reply
            // is sent do not receive it.
            amqPublisher.setDeliveryMode(DeliveryMode.NON_PERSISTENT);
            
            // Create the aMqTopicConsumer
            MessageConsumer amqConsumer = amqSession.createConsumer(topic);
            
            // The same instance is registered as the exception listener, so a connection failure
            // calls onException and exits.
            AmqTopicConsumerClass amqTopicConsumer = new AmqTopicConsumerClass();
            amqConnection.setExceptionListener(amqTopicConsumer);
            amqConsumer.setMessageListener(amqTopicConsumer);
            amqConnection.start();
            
        } catch (JMSException e) {
            log.error("ERROR: aMq JMS Instantiation Error.");
            log.error(e.getMessage());
            System.exit(1);
        }
    }
    
    
    /**
     * Returns the event-log id for a target. If gismo_data already has a row for evtTargetId, that
     * row's event id is reused and the event's "to" time is extended. Otherwise a new event is
     * created with the object, source, message and type. Any failure is logged and null is
     * returned. The service client is always closed in finally.
     */
    private static String elRegisterEvent(String sid, String objId, String source, String msg, String evtType, String evtTarget, String evtTargetId, String timestamp) {
        String elEventId = null;
        Client skmClient = null;

        try {
            // Connects to the event-log service on the local host and opens it with the given
            // session id, which may be null.
            skmClient = new Client("127.0.0.1");
            skmClient.open(sid) ;
            ELog.Client els = new ELog.Client(skmClient.getProtocol("skm.eventlog"));

            Map parms = new Hashtable();

            // Reads the event id back from this program's own stored rows. A target's first report
            // therefore creates an event, and every later report with the same target id updates
            // it.
            String query = "SELECT DISTINCT targeteleventid FROM gismo_data WHERE targetid = ?;";
            PreparedStatement ps_trgt = dbConnection.prepareStatement(query);
            ps_trgt.setString(1, evtTargetId);
            ResultSet rs_trgt = ps_trgt.executeQuery();
            int tsWhen = 0;
            // No earlier row for this target: a "create" action is sent, and the new id is read
            // from the "eventid" entry of the reply parameters.
            if (rs_trgt.next() == false)
            {
                parms.put("objid",objId);
                parms.put("source",source);
                parms.put("msg",msg);
                parms.put("eventtype",evtType);
                parms.put("property.gisref","gisref");

                Action CreateAction = new Action( "create", parms, null);
                Map m = els.submitAction(CreateAction).parameters;
                elEventId = (String)m.get("eventid");
                log.debug("==>   Up eventId: " + elEventId);
            }
            else
            {
                // With DISTINCT and several event ids stored for one target, only the first row
                // returned is used.
                elEventId = rs_trgt.getString(1);
                log.debug("==> Down eventId: " + elEventId + " | tsWhen: " + tsWhen);

                parms.put("eventid", elEventId);
                // "to" is the current epoch time in whole seconds plus one, e.g. 1700000000123 ms
                // gives 1700000001.
                parms.put("to", Integer.toString((int)(Calendar.getInstance().getTimeInMillis()/1000 + 1)));

                Action UpdateAction = new Action( "update", parms, null);
                els.submitAction(UpdateAction);
            }
            rs_trgt.close();
            ps_trgt.close();
        }
        catch (FwException e)
        {
            log.error("ERROR: " + e.what);
        }
        catch (Exception e)
        {
            log.error("=====> ERROR in elRegisterEvent: " + e.getMessage());
        }
        finally
        {
            if (skmClient != null) {
                skmClient.close() ;
            }
        }
	
	// Null here tells every caller to skip its insert and reply and to log an invalid-eventId
	// error instead.
	return elEventId;
    }
    /**
     * Loads the driver class named in the configuration, then opens a new connection. On success
     * it replaces dbConnection and sqlStatement; on any failure it returns false and leaves the
     * previous values unchanged.
     */
    private static boolean dbConnect() {
        
        try {
            // Registers the driver by loading its class. An unknown class name returns false
            // before any connection attempt.
            Class.forName(jdbcDriver);
        } catch (ClassNotFoundException e) {
            log.debug("Where is your PostgreSQL JDBC Driver? Include it in your library path! ");
            log.debug(e.getMessage());
            return false;
        }
        
        try {
            dbConnection = DriverManager.getConnection(jdbcUrl, jdbcUser, jdbcPass);
            
            // Queries the database metadata to log the product name and version on each successful
            // connection.
            DatabaseMetaData metaData = dbConnection.getMetaData();
            log.debug("Connection to " + metaData.getDatabaseProductName() + " " + metaData.getDatabaseProductVersion() + " successful.\n");
            // A fresh shared statement is created for the new connection, so the archive reset
            // always runs on the current one.
            sqlStatement = dbConnection.createStatement();

            return true;
        } catch (SQLException e) {
            log.debug("ERROR: DB Connection Failed!");
            log.debug(e.getMessage());
            return false;
        }
    }
}
