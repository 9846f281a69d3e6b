package com.alvotro.amq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;

import java.io.FileInputStream;
import java.io.StringReader;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.jms.BytesMessage;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/**
 * Runs the bean as main() starts it, against an embedded broker and the database that
 * /opt/sarch/etc/skm_master.db.conf names, and talks to it on amq.gis.topic as its clients do.
 */
public class amqGisBeanTest {

    private static Session session;
    private static MessageProducer producer;
    /**
     * Subscribed to the same topic the producer publishes on, so it receives the test's own
     * messages as well as the bean's replies; request tells them apart by type.
     */
    private static MessageConsumer consumer;
    private static java.sql.Connection db;

    @BeforeClass
    public static void startBean() throws Exception {
        // Non-persistent, without JMX or a shutdown hook, so the broker keeps nothing between runs
        // and lives only inside this JVM.
        BrokerService broker = new BrokerService();
        broker.setPersistent(false);
        broker.setUseJmx(false);
        broker.setUseShutdownHook(false);
        // Started before amqGisBean.main runs, so a broker is already listening on this port when
        // the bean starts.
        broker.addConnector("tcp://localhost:61616");
        broker.start();

        Properties prop = new Properties();
        // The file must provide jdbc.url, user and password; a missing file throws and fails the
        // whole class.
        try (FileInputStream is = new FileInputStream("/opt/sarch/etc/skm_master.db.conf")) {
            prop.load(is);
        }
        db = DriverManager.getConnection(prop.getProperty("jdbc.url"), prop.getProperty("user"), prop.getProperty("password"));
        // Clearing both tables means every row and attribute a test reads comes from this run.
        db.createStatement().executeUpdate("DELETE FROM gismo_data; DELETE FROM _obj_attr;");

        amqGisBean.main(new String[0]);

        javax.jms.Connection connection = new ActiveMQConnectionFactory("tcp://localhost:61616").createConnection();
        connection.start();
        // Non-transacted with auto-acknowledge, so each message is acknowledged as soon as receive
        // returns it.
        session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
        Topic topic = session.createTopic("amq.gis.topic");
        // A non-durable topic consumer only receives messages published after it is created, and
        // it is created after the bean has started.
        consumer = session.createConsumer(topic);
        producer = session.createProducer(topic);
    }

    /** Sends a message, then waits (10 s at most) for the first one of the given types; null when none came. */
    private static Element request(Message message, String... replyTypes) throws Exception {
        // A null message sends nothing and only waits, for replies the bean publishes when it is
        // called directly, as in response2525c.
        if (message != null) {
            producer.send(message);
        }
        List<String> types = Arrays.asList(replyTypes);
        long deadline = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < deadline) {
            // receive(0) would block forever, so the remaining time is floored at 1 ms; when the
            // deadline has just passed, the call waits 1 ms and the loop ends.
            Message reply = consumer.receive(Math.max(1, deadline - System.currentTimeMillis()));
            // Non-text messages are skipped, such as the bytes message the test itself publishes,
            // and so are text messages of unlisted types, including the test's own requests echoed
            // back.
            if (reply instanceof TextMessage) {
                Element element = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                        .parse(new InputSource(new StringReader(((TextMessage) reply).getText()))).getDocumentElement();
                // getAttribute returns an empty string when the attribute is absent, so a message
                // without a type matches only if "" is listed.
                if (types.contains(element.getAttribute("type"))) {
                    return element;
                }
            }
        }
        // Callers dereference the result directly, so a timeout surfaces as a NullPointerException
        // inside the test.
        return null;
    }

    private static Element request(String xml, String... replyTypes) throws Exception {
        return request(session.createTextMessage(xml), replyTypes);
    }

    /**
     * Publishes without waiting for anything; used when the bean sends no reply, or when the
     * result is checked elsewhere.
     */
    private static void send(String xml) throws Exception {
        producer.send(session.createTextMessage(xml));
    }

    /** The newest gismo_data row of a target, waited for (10 s at most), as column name to text. */
    private static Map<String, String> row(String targetId) throws Exception {
        // Newest first, so only the first row returned is read.
        PreparedStatement ps = db.prepareStatement("SELECT * FROM gismo_data WHERE targetid = ? ORDER BY time DESC");
        ps.setString(1, targetId);
        // The bean stores rows on its own schedule, so the query is retried: 100 tries with 100 ms
        // pauses gives about 10 s.
        for (int i = 0; i < 100; i++) {
            ResultSet rs = ps.executeQuery();
            if (rs.next()) {
                Map<String, String> row = new HashMap<String, String>();
                // Keys are the column names the driver reports, and the tests look them up in
                // lower case, such as targetsource; SQL NULL becomes a null value.
                for (int c = 1; c <= rs.getMetaData().getColumnCount(); c++) {
                    row.put(rs.getMetaData().getColumnName(c), rs.getString(c));
                }
                return row;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no gismo_data row for " + targetId);
    }

    private static void camera(int obj, String... attrsAndValues) throws Exception {
        // Removes every earlier attribute of the object first, so a test sees only the attributes
        // it sets here.
        db.createStatement().executeUpdate("DELETE FROM _obj_attr WHERE obj = " + obj);
        PreparedStatement ps = db.prepareStatement("INSERT INTO _obj_attr (obj, attr, val) VALUES (?, ?, ?)");
        // Arguments are name and value pairs; camera(601, "CAM_GEO_LAT", "0") inserts (601,
        // CAM_GEO_LAT, 0). An odd count throws on the missing value.
        for (int i = 0; i < attrsAndValues.length; i += 2) {
            ps.setInt(1, obj);
            ps.setString(2, attrsAndValues[i]);
            ps.setString(3, attrsAndValues[i + 1]);
            ps.executeUpdate();
        }
    }

    private static String attribute(int obj, String attr) throws Exception {
        PreparedStatement ps = db.prepareStatement("SELECT val FROM _obj_attr WHERE obj = ? AND attr = ?");
        ps.setInt(1, obj);
        ps.setString(2, attr);
        ResultSet rs = ps.executeQuery();
        // Assumes the row exists; if it does not, getString throws an SQLException.
        rs.next();
        return rs.getString(1);
    }

    private static String radar(String id, String lat, String lon) {
        // Time, objid, speed and course are fixed, and only id, lat and lon vary; the archive test
        // expects these fixed values back in its CSV.
        return "<message type='gisTrgtRadar' time='1700000000' id='" + id + "' objid='11' lat='" + lat + "' lon='" + lon
                + "' speed='12.5' course='270.25'/>";
    }

    @Test
    public void pingIsAnswered() throws Exception {
        Element reply = request("<message type='amqPing' sid='S1'/>", "amqPingResponse");
        assertEquals("S1", reply.getAttribute("sid"));
    }

    @Test
    public void radarReportIsAnsweredAndStored() throws Exception {
        Element reply = request(radar("RAD1", "32.5", "34.75"), "targetingRadarResponse");
        assertEquals("RAD1", reply.getAttribute("id"));
        assertEquals("1700000000", reply.getAttribute("time"));
        assertEquals("32.5", reply.getAttribute("lat"));
        assertEquals("34.75", reply.getAttribute("lon"));
        assertEquals("Radar", reply.getAttribute("target"));
        assertEquals("12.5", reply.getAttribute("speed"));
        assertEquals("270.25", reply.getAttribute("course"));
        Map<String, String> row = row("RAD1");
        assertEquals("Radar", row.get("targetsource"));
        assertEquals("12.5", row.get("targetspeed"));
        assertEquals("270.25", row.get("targetcourse"));
        assertNotNull(row.get("targeteleventid"));
    }

    /**
     * Shared by the mobile and avatar tests. The attributes start as zeros and an empty JSON
     * object, so the assertions show that the bean overwrote them. The reply id is the prefix plus
     * objid, such as MBL_601, and pts becomes the time field of STAT_GEO_POSITION.
     */
    private void devicePositionIsSetAndStored(String type, String prefix, int obj, String source) throws Exception {
        camera(obj, "CAM_GEO_LAT", "0", "CAM_GEO_LONG", "0", "CAM_GEO_ALT", "0", "STAT_GEO_POSITION", "{}");
        Element reply = request("<message type='" + type + "' objid='" + obj + "' lat='32.5' lon='34.75' alt='12.5' pts='1700000000'/>",
                type + "Response");
        assertEquals(prefix + obj, reply.getAttribute("id"));
        assertEquals("32.5", reply.getAttribute("lat"));
        assertEquals("32.5", attribute(obj, "CAM_GEO_LAT"));
        assertEquals("34.75", attribute(obj, "CAM_GEO_LONG"));
        assertEquals("12.5", attribute(obj, "CAM_GEO_ALT"));
        assertEquals("{\"lat\":32.5,\"lng\":34.75,\"alt\":12.5,\"time\":1700000000}", attribute(obj, "STAT_GEO_POSITION"));
        Map<String, String> row = row(prefix + obj);
        assertEquals(source, row.get("targetsource"));
        assertEquals("12.5", row.get("targetaltitude"));
        assertNotNull(row.get("targeteleventid"));
    }

    @Test
    public void mobileDevicePositionIsSetAndStored() throws Exception {
        devicePositionIsSetAndStored("gisTrgtMobile", "MBL_", 601, "Mobile");
    }

    @Test
    public void avatarPositionIsSetAndStored() throws Exception {
        devicePositionIsSetAndStored("gisTrgtAvatar", "AVTR_", 602, "Avatar");
    }

    @Test
    public void targetRegisterIsStored() throws Exception {
        // Published without waiting for a reply; row polls until the bean has stored it under
        // targetId TR1.
        send("<message type='targetRegister' propChange='undefined' userId='u7' userName='Ann' sessionId='' objId='7' targetId='TR1' "
                + "targetLatitude='32.5' targetLongitude='34.75' targetSymbolId='SUGPES----' targetSource='vGeoRef'/>");
        Map<String, String> row = row("TR1");
        assertEquals("u7", row.get("userid"));
        assertEquals("Ann", row.get("username"));
        assertEquals("7", row.get("objid"));
        assertEquals("32.5", row.get("targetlatitude"));
        assertEquals("SUGPES----", row.get("targetsymbolid"));
        assertEquals("vGeoRef", row.get("targetsource"));
        assertNotNull(row.get("targeteleventid"));
    }

    @Test
    public void analyticsPixelIsTurnedIntoPositionAndRegistered() throws Exception {
        // Arrays.deepToString writes the matrix as a JSON array of three rows, stored under the
        // key "501" in GEO_CALIBRATOR_CONFIG.
        double[][] h = {{0.001, 0.002, 32.1}, {0.003, 0.001, 34.9}, {0.04, 0.02, 1.0}};
        camera(501, "CAM_GEO_CALIBRATION", "yes", "CAM_GEO_REFERENCE_TARGETS", "yes", "CAM_GEO_TILT", "10",
                "CAM_GEO_LAT", "32.0", "CAM_GEO_LONG", "34.8", "CAM_GEO_ALT", "50", "CAM_GEO_HFOV", "60", "CAM_GEO_AZIMUTH", "90",
                "GEO_CALIBRATOR_CONFIG", "{\"501\": {\"H\": " + Arrays.deepToString(h) + "}}");
        Element reg = request("<message type='gisTrgtAnalytics' objid='501' targetid='VA1' camwidth='640' camheight='360' xcoord='480' ycoord='135'/>",
                "targetRegister");

        // The pixel is mapped to the range -1..1: u = 2*480/640 - 1 = 0.5 and v = 2*135/360 - 1 =
        // -0.25.
        double u = 2 * 480 / 640.0 - 1, v = 2 * 135 / 360.0 - 1;
        // w = 0.04*0.5 + 0.02*(-0.25) + 1 = 1.015. This gives lat = 32.1/1.015 ≈ 31.626 and lon =
        // 34.90125/1.015 ≈ 34.386.
        double w = h[2][0] * u + h[2][1] * v + h[2][2];
        double lat = (h[0][0] * u + h[0][1] * v + h[0][2]) / w;
        double lon = (h[1][0] * u + h[1][1] * v + h[1][2]) / w;
        // Haversine distance from the camera at 32.0, 34.8, with an earth radius of 6371000 m.
        double dLat = Math.toRadians(lat - 32.0), dLon = Math.toRadians(lon - 34.8);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(32.0)) * Math.cos(Math.toRadians(lat)) * Math.pow(Math.sin(dLon / 2), 2);
        double distance = 2 * 6371000.0 * Math.asin(Math.sqrt(a));
        // Vertical field of view from the 60° horizontal one and the 360/640 aspect ratio:
        // 2*atan(0.5625*tan 30°) ≈ 35.98°.
        double fovY = Math.toDegrees(2 * Math.atan(360 / 640.0 * Math.tan(Math.toRadians(30))));

        assertEquals(lat, Double.parseDouble(reg.getAttribute("targetLatitude")), 1e-9);
        assertEquals(lon, Double.parseDouble(reg.getAttribute("targetLongitude")), 1e-9);
        assertEquals(distance, Double.parseDouble(reg.getAttribute("targetDistance")), 1e-6);
        assertEquals(fovY, Double.parseDouble(reg.getAttribute("cameraFovY")), 1e-9);
        assertEquals("VA1", reg.getAttribute("targetId"));

        Map<String, String> row = row("VA1");
        assertEquals("vAnalytics", row.get("targetsource"));
        assertEquals(lat, Double.parseDouble(row.get("targetlatitude")), 1e-9);
        // The pixel x of 480 is stored unchanged.
        assertEquals(480.0, Double.parseDouble(row.get("imagex")), 0);
        assertNotNull(row.get("targeteleventid"));
    }

    @Test
    public void archiveAnswersNewestRowOfEachTarget() throws Exception {
        request(radar("ARC1", "32.5", "34.75"), "targetingRadarResponse");
        // Short pause between the two ARC1 reports; the assertion below expects the second
        // position, 32.25 and 34.5, as the newest ARC1 row.
        Thread.sleep(5);
        request(radar("ARC1", "32.25", "34.5"), "targetingRadarResponse");
        request(radar("ARC11", "31.5", "35.25"), "targetingRadarResponse");
        Map<String, String> first = row("ARC1");
        Map<String, String> second = row("ARC11");
        long now = System.currentTimeMillis() / 1000;

        // The window spans one minute either side of now. The body lists the two event ids joined
        // by an underscore, and ARC1 is a prefix of ARC11, yet each must be matched separately.
        Element reply = request("<message type='targetArchRequest' uid='U1' sid='S2' timestart='" + (now - 60) + "' timeend='" + (now + 60) + "'>"
                + first.get("targeteleventid") + "_" + second.get("targeteleventid") + "</message>", "targetArchResponse");
        assertEquals("S2", reply.getAttribute("sid"));
        String expectedSecond = second.get("time") + ",11,ARC11,SUGPESR---,desc,31.5,35.25,0,null,Radar,12.5,270.25,Radar," + second.get("targeteleventid");
        String expectedFirst = first.get("time") + ",11,ARC1,SUGPESR---,desc,32.25,34.5,0,null,Radar,12.5,270.25,Radar," + first.get("targeteleventid");
        // Rows are comma-separated in a fixed field order and joined by "|". ARC11 comes first,
        // and ARC1 appears only once, with its newest position.
        assertEquals(expectedSecond + "|" + expectedFirst, reply.getTextContent());
    }

    @Test
    public void trailAnswersDistinctPositionsNewestFirst() throws Exception {
        // The third report repeats the first position, and the expected trail has two entries:
        // repeated positions appear once, newest first.
        for (String position : new String[] {"32.5,34.75", "32.25,34.5", "32.5,34.75"}) {
            String[] latLon = position.split(",");
            request(radar("TRL1", latLon[0], latLon[1]), "targetingRadarResponse");
            Thread.sleep(5);
        }
        Element reply = request("<message type='targetArchSingleTrailRequest' uid='U1' sid='S3' eventid='" + row("TRL1").get("targeteleventid") + "'/>",
                "targetArchSingleTrailResponse");
        assertEquals("32.5,34.75|32.25,34.5", reply.getTextContent());
    }

    @Test
    public void resetArchiveEmptiesTable() throws Exception {
        request(radar("RST1", "32.5", "34.75"), "targetingRadarResponse");
        Element reply = request("<message type='amqGisResetArchive' uid='U1' sid='S4'/>", "amqGisResetArchiveResponse");
        assertEquals("S4", reply.getAttribute("sid"));
        // Counts the whole table, not only the RST1 rows.
        ResultSet rs = db.createStatement().executeQuery("SELECT count(*) FROM gismo_data");
        rs.next();
        assertEquals(0, rs.getInt(1));
    }

    @Test
    public void ptzPositionFromStompIsRelayed() throws Exception {
        // Each of the eleven names is set as a string property equal to the name plus "-1", and
        // the reply must carry each one back as an attribute of the same name.
        String[] names = {"usid", "id", "fov", "az", "el", "zoom", "focus", "range", "time", "camt", "s2x"};
        BytesMessage stomp = session.createBytesMessage();
        stomp.setJMSType("gisPtzFbPosGetResponse");
        for (String name : names) {
            stomp.setStringProperty(name, name + "-1");
        }
        Element reply = request(stomp, "amqGisPtzStompResponse");
        for (String name : names) {
            assertEquals(name + "-1", reply.getAttribute(name));
        }
    }

    @Test
    public void response2525cPublishesIconsOrError() throws Exception {
        // Called directly rather than through the broker. The array holds the icon, three further
        // values and an error last, and the reply is then awaited with a null message.
        amqGisBean.response2525c(new String[] {"SFGPU-----", "a", "b", "c", null}, "S5");
        Element icons = request((Message) null, "r2525c");
        assertEquals("S5", icons.getAttribute("sid"));
        assertEquals("SFGPU-----", icons.getAttribute("icon"));
        assertEquals("c", icons.getAttribute("ic3"));

        amqGisBean.response2525c(new String[] {null, null, null, null, "unknown symbol"}, "S6");
        Element error = request((Message) null, "r2525c");
        assertEquals("unknown symbol", error.getAttribute("err"));
        // getAttribute also returns "" for an absent attribute, so this passes whether icon is
        // missing or empty.
        assertEquals("", error.getAttribute("icon"));
    }

    @Test
    public void eventIdIsReusedForSameTargetAndNewForNewTarget() throws Exception {
        request(radar("EVT1", "32.5", "34.75"), "targetingRadarResponse");
        String firstId = row("EVT1").get("targeteleventid");
        request(radar("EVT1", "32.25", "34.5"), "targetingRadarResponse");
        // Two rows sharing one distinct event id, equal to the first, show that the second report
        // reused the id of the first.
        ResultSet rs = db.createStatement().executeQuery("SELECT count(*), count(DISTINCT targeteleventid), min(targeteleventid) FROM gismo_data WHERE targetid = 'EVT1'");
        rs.next();
        assertEquals(2, rs.getInt(1));
        assertEquals(1, rs.getInt(2));
        assertEquals(firstId, rs.getString(3));

        request(radar("EVT2", "32.5", "34.75"), "targetingRadarResponse");
        assertNotEquals(firstId, row("EVT2").get("targeteleventid"));
    }

    @Test
    public void uncalibratedCameraOrIncompleteMessageIsDroppedAndBeanGoesOn() throws Exception {
        // Calibration is "no", and the radar report below lacks lat; the bean should answer
        // neither message.
        camera(502, "CAM_GEO_CALIBRATION", "no", "CAM_GEO_REFERENCE_TARGETS", "yes");
        send("<message type='gisTrgtAnalytics' objid='502' targetid='VA2' camwidth='640' camheight='360' xcoord='1' ycoord='1'/>");
        send("<message type='gisTrgtRadar' time='1700000000' id='BAD1' objid='11' lon='34.75' speed='1' course='1'/>");
        // Any of the three types ends the wait, so a reply to either dropped message that arrives
        // first fails the type check; the ping reply shows the bean still handles messages.
        Element reply = request("<message type='amqPing' sid='S7'/>", "targetRegister", "targetingRadarResponse", "amqPingResponse");
        assertEquals("amqPingResponse", reply.getAttribute("type"));
        assertEquals("S7", reply.getAttribute("sid"));
    }
}
