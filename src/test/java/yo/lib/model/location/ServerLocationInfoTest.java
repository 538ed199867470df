/*
 * Robolectric tests of ServerLocationInfo's two inputs, a server JSON node and an XML location
 * element, each pushed through writeAndRead. The checks show how raw values are normalised: bare
 * ids gain the gn: prefix, time zones such as '1:00' become hours, and a missing season map is
 * filled in from the hemisphere.
 */
package yo.lib.model.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

@RunWith(RobolectricTestRunner.class)
public class ServerLocationInfoTest {

    /**
     * Besides returning the copy, asserts that readJson succeeds and that writing the copy again
     * gives the same JSON text, so every field survives a round trip unchanged.
     */
    private static ServerLocationInfo writeAndRead(ServerLocationInfo info) {
        JSONObject json = new JSONObject();
        info.writeJson(json);
        ServerLocationInfo read = new ServerLocationInfo();
        assertTrue(read.readJson(json));
        JSONObject again = new JSONObject();
        read.writeJson(again);
        assertEquals(json.toString(), again.toString());
        return read;
    }

    @Test
    public void jsonAndXmlNodesSurviveWriteAndRead() throws Exception {
        ServerLocationInfo info = new ServerLocationInfo();
        // The city field makes this a district; the season map's space separator in '03.10 spring'
        // comes back as '03.10:spring'; v '3' becomes the int version 3.
        assertTrue(info.readJson(new JSONObject("{id: '2993728', name: 'Montmartre', path: 'a/b', city: '2988507',"
                + " latitude: '48.89', longitude: '2.34', e_time_zone: '1:00', season_map: '03.10 spring/06.01:summer',"
                + " icao: 'LFPB', e_digest: 'd1', currentProviderId: 'metar', forecastProviderId: 'yrno', station: {id: 'LFPB'},"
                + " landscapes: {l: {id: '9', name: 'Sacre', v: '3', geoname_id: '2993728'}}}")));
        ServerLocationInfo read = writeAndRead(info);
        assertEquals("gn:2993728", read.getId());
        assertTrue(read.isDistrict());
        assertEquals("03.10:spring/06.01:summer", read.getSeasonMap().toString());
        assertEquals(1f, read.getTimeZone(), 0);
        assertEquals("LFPB", read.getIcao());
        assertEquals("d1", read.getDigest());
        assertEquals("yrno", read.getProviderId("forecast"));
        assertEquals("LFPB", read.getStationInfo().getId());
        assertEquals("9", read.getLandscapeId());
        assertEquals(3, read.getLandscapeItems()[0].version);

        Element node = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(
                "<location id='5128581' name='New York' lat='40.71' lon='-74.01' timeZone='-5:00' digest='d2'/>"))).getDocumentElement();
        // The XML element uses lat, lon and timeZone attributes; '-5:00' reads as -5 hours, and
        // with no season map the northern one is used.
        read = writeAndRead(new ServerLocationInfo(node));
        assertEquals("gn:5128581", read.getId());
        assertEquals(40.71, read.getEarthPosition().getLatitude(), 1e-4);
        assertEquals(-5f, read.getTimeZone(), 0);
        assertEquals("d2", read.getDigest());
        assertEquals("03.10:spring/06.01:summer/10.01:autumn/11.05:winter", read.getSeasonMap().toString());

        // the southern hemisphere's seasons are the other way round
        node = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(
                "<location id='2147714' name='Sydney' lat='-33.87' lon='151.21'/>"))).getDocumentElement();
        // This is not a plain swap of season names: the third boundary also moves, from 10.01
        // autumn in the north to 08.01 spring here.
        assertEquals("03.10:autumn/06.01:winter/08.01:spring/11.05:summer", new ServerLocationInfo(node).getSeasonMap().toString());
    }
}
