/*
 * Parses configuration XML with the DOM parser once, in the constructor, and exposes the result as
 * public fields. The constructor walks the root's direct child elements by tag name. Products go
 * through readProduct, which builds zones with readZone, and companies go through readCompany. A
 * final pass copies the user id into every response. Small static helpers turn attribute strings
 * into values, so an empty or missing attribute becomes 0, null, false or the epoch date rather
 * than failing.
 */
package com.prinolin.scrypto.configuration;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilderFactory;

import app.icon.IconInfo;
import app.model.CombinationData;
import app.model.Product;
import app.model.ResponseItem;
import app.model.ThresholdParameters;
import app.model.VideoPreviewItem;
import app.model.Zone;
import app.model.ZoneColor;
import app.model.ZoneEntry;
import app.model.ZoneMedia;
import app.model.ZoneType;
import app.scanner.core.product.CompanyRecord;
import app.scanner.core.product.ProductGroup;

/**
 * The parsed configuration XML: version, user, menu flags, about texts, help pictures, style maps,
 * products (with zones, code combinations and responses) and companies with their icons.
 */
public class ConfigXmlReader {
    public String version;
    public int userId;
    public String imei;
    /**
     * Without a menu element both menu flags stay false.
     */
    public Menu menu = new Menu(false, false);
    public boolean cp1Flash;
    public String aboutTitle;
    public String aboutAddress;
    public final List<String> helpPictures = new ArrayList<>();
    /**
     * Each style map holds only strings, from entry name to entry value.
     */
    public final Map<String, Map> styles = new HashMap<>();
    /**
     * LinkedHashMap keeps products in document order; a repeated product id replaces the earlier
     * product but keeps its original position.
     */
    public final Map<Integer, Product> products = new LinkedHashMap<>();
    /**
     * Private, but getCompanies hands out the list itself.
     */
    private final List<CompanyRecord> companies = new ArrayList<>();

    /**
     * Parses the XML; deviceId is stored in every response, as results report it.
     *
     * @throws Exception when the bytes are not well-formed XML
     */
    public ConfigXmlReader(byte[] xml, String deviceId) throws Exception {
        // A parse failure throws out of the constructor, so a caller never receives a half-filled
        // reader.
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(xml));
        Element root = doc.getDocumentElement();
        version = root.getAttribute("version");
        // With no tag given, every child element is visited. A repeated user, menu, camera or
        // about element overwrites the earlier values, while help, styles, products and companies
        // add to what is already there.
        for (Element e : children(root)) {
            switch (e.getTagName()) {
                case "user":
                    userId = toInt(e.getAttribute("id"));
                    imei = e.getAttribute("imei");
                    break;
                case "menu":
                    menu = new Menu(toBool(e, "imageUpload"), toBool(e, "debugResult"));
                    break;
                case "camera":
                    cp1Flash = toBool(e, "cp1Flash");
                    break;
                case "about":
                    aboutTitle = e.getAttribute("title");
                    // Only the last address element is kept.
                    for (Element a : children(e, "address")) {
                        aboutAddress = a.getTextContent();
                    }
                    break;
                case "help":
                    for (Element p : children(e, "picture")) {
                        helpPictures.add(p.getAttribute("name"));
                    }
                    break;
                case "styles":
                    for (Element s : children(e, "style")) {
                        Map<String, Object> style = new HashMap<>();
                        for (Element entry : children(s, "entry")) {
                            style.put(entry.getAttribute("name"), entry.getAttribute("value"));
                        }
                        // A repeated style key replaces the earlier style.
                        styles.put(s.getAttribute("key"), style);
                    }
                    break;
                case "products":
                    for (Element p : children(e, "product")) {
                        Product product = readProduct(p, deviceId);
                        products.put(product.id, product);
                    }
                    break;
                case "companies":
                    for (Element c : children(e, "company")) {
                        companies.add(readCompany(c));
                    }
                    break;
                default:
                    // elements this version does not know are skipped
            }
        }
        // readProduct never sets userId, so it is copied in here once the whole document has been
        // read; it therefore works even when the user element comes after products.
        for (Product product : products.values()) {
            for (ResponseItem response : product.responses) {
                response.userId = userId;
            }
        }
    }

    /**
     * Returns the internal list, so changes made through it affect this reader.
     */
    public Collection<CompanyRecord> getCompanies() {
        return companies;
    }

    /**
     * Throws ParseException from toDate for a badly formed date; a bad number throws the unchecked
     * NumberFormatException, which also leaves the constructor.
     */
    private Product readProduct(Element p, String deviceId) throws ParseException {
        Product product = new Product();
        product.id = toInt(p.getAttribute("id"));
        product.name = p.getAttribute("name");
        product.code = p.getAttribute("code");
        product.updateDate = toDate(p.getAttribute("updateDate"));
        product.flashAvailable = toBool(p, "flashAvailable");
        product.mapStyleKey = p.getAttribute("styleKey");
        product.captureSettings = p.getAttribute("captureSettings");
        // Only the last file element counts, and likewise for thumb below.
        for (Element f : children(p, "file")) {
            product.fileUrl = f.getAttribute("url");
            product.fileSize = toLong(f.getAttribute("size"));
        }
        for (Element t : children(p, "thumb")) {
            product.thumbUrl = t.getAttribute("url");
            product.thumbSize = toLong(t.getAttribute("size"));
        }
        for (Element z : children(p, "zone")) {
            Zone zone = readZone(z);
            // Zones are keyed by zoneId, so a repeated id replaces the earlier zone.
            product.zones.put(zone.zoneId, zone);
        }
        for (Element c : children(p, "combination")) {
            CombinationData combination = new CombinationData();
            combination.combinationId = toInt(c.getAttribute("id"));
            // Each combination is linked to its product by id.
            combination.productId = product.id;
            combination.responseId = toInt(c.getAttribute("responseId"));
            combination.code = c.getAttribute("code");
            combination.activationDate = toDate(c.getAttribute("activationDate"));
            combination.expirationDate = toDate(c.getAttribute("expirationDate"));
            for (Element t : children(c, "tuple")) {
                ZoneEntry entry = new ZoneEntry();
                entry.zoneId = toInt(t.getAttribute("zoneId"));
                entry.value = t.getAttribute("dataText");
                // One entry per zone id; a later tuple for the same zone replaces the earlier one.
                combination.zoneEntries.put(entry.zoneId, entry);
            }
            product.combinations.add(combination);
        }
        for (Element r : children(p, "response")) {
            ResponseItem response = new ResponseItem();
            response.responseId = toInt(r.getAttribute("id"));
            response.productId = product.id;
            response.deviceId = deviceId;
            response.uploadAllowed = toBool(r, "uploadAllowed");
            response.quality = toInt(r.getAttribute("quality"));
            product.responses.add(response);
        }
        return product;
    }

    private Zone readZone(Element z) {
        Zone zone = new Zone();
        zone.zoneId = toInt(z.getAttribute("id"));
        zone.name = z.getAttribute("name");
        try {
            // valueOf matches the exact constant name, so an empty or differently cased type also
            // throws and is caught here.
            zone.type = ZoneType.valueOf(z.getAttribute("type"));
        } catch (IllegalArgumentException e) {
            // an unknown type leaves type null
        }
        zone.index = toInt(z.getAttribute("index"));
        zone.format = z.getAttribute("format");
        zone.code = z.getAttribute("code");
        zone.score = toInt(z.getAttribute("score"));
        zone.url = z.getAttribute("url");
        zone.size = toLong(z.getAttribute("size"));
        // optional: absent means none (null)
        zone.descriptorArea = z.hasAttribute("descriptorArea") ? z.getAttribute("descriptorArea") : null;
        // hasAttribute is needed because getAttribute returns "" for an absent attribute, which
        // would not give null.
        zone.recognition = z.hasAttribute("recognition") ? z.getAttribute("recognition") : null;
        for (Element j : children(z, "jsonParameters")) {
            zone.jsonParameters = j.getTextContent();
        }
        for (Element t : children(z, "thresholds")) {
            // A missing threshold attribute leaves its field null through toFloat; with several
            // thresholds elements the last one wins.
            zone.thresholds = new ThresholdParameters();
            zone.thresholds.qualityCheckMitigation = toFloat(t.getAttribute("qualityCheckMitigation"));
            zone.thresholds.shiftThreshold = toFloat(t.getAttribute("shiftThreshold"));
        }
        for (Element c : children(z, "color")) {
            zone.color = new ZoneColor();
            zone.color.red = toFloat(c.getAttribute("red"));
            zone.color.green = toFloat(c.getAttribute("green"));
            zone.color.blue = toFloat(c.getAttribute("blue"));
        }
        for (Element v : children(z, "videoPreview")) {
            // No attributes are read: the element's presence alone creates an empty item.
            zone.videoPreview = new VideoPreviewItem();
        }
        for (Element m : children(z, "media")) {
            zone.media = new ZoneMedia();
            zone.media.url = m.getAttribute("url");
            zone.media.size = toLong(m.getAttribute("size"));
        }
        return zone;
    }

    private CompanyRecord readCompany(Element c) {
        CompanyRecord company = new CompanyRecord();
        company.name = c.getAttribute("name");
        for (Element g : children(c, "group")) {
            ProductGroup group = new ProductGroup();
            group.dataTypeIndex = toInt(g.getAttribute("dataTypeIndex"));
            for (Element i : children(g, "icon")) {
                IconInfo icon = new IconInfo();
                icon.url = i.getAttribute("url");
                icon.fileSize = toLong(i.getAttribute("size"));
                // Each icon carries its group's index, so it can be placed without the group.
                icon.dataTypeIndex = group.dataTypeIndex;
                icon.iconIndex = toInt(i.getAttribute("index"));
                group.icons.add(icon);
            }
            // Groups are keyed by dataTypeIndex; a repeated index replaces the earlier group.
            company.groups.put(group.dataTypeIndex, group);
        }
        return company;
    }

    /** The child elements of parent, all of them or those with the given tag. */
    private static List<Element> children(Element parent, String... tag) {
        // Only direct children are returned, never deeper descendants, and in document order.
        List<Element> list = new ArrayList<>();
        NodeList nodes = parent.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node n = nodes.item(i);
            // Text and comment nodes are skipped. Only the first given tag is used; any further
            // tags are ignored.
            if (n instanceof Element && (tag.length == 0 || tag[0].equals(((Element) n).getTagName()))) {
                list.add((Element) n);
            }
        }
        return list;
    }

    private static int toInt(String s) {
        // A value with spaces, such as " 42 ", parses as 42. A value made only of spaces is not
        // empty before trimming, so parseInt receives "" and throws NumberFormatException.
        return s.isEmpty() ? 0 : Integer.parseInt(s.trim());
    }

    private static long toLong(String s) {
        return s.isEmpty() ? 0L : Long.parseLong(s.trim());
    }

    /**
     * Returns a boxed Float so that an absent value can be null instead of 0.
     */
    private static Float toFloat(String s) {
        return s.isEmpty() ? null : Float.valueOf(s.trim());
    }

    private static boolean toBool(Element e, String name) {
        // parseBoolean accepts "true" in any case. Anything else gives false, including a missing
        // attribute (""). For example, "TRUE" gives true and "yes" gives false.
        return Boolean.parseBoolean(e.getAttribute(name).trim());
    }

    /** A UTC date to the millisecond; empty means new Date(0), "no date". */
    private static Date toDate(String s) throws ParseException {
        // The epoch, new Date(0), stands for "no date", so callers can compare against it instead
        // of checking for null.
        if (s.isEmpty()) {
            return new Date(0);
        }
        // SimpleDateFormat is not thread-safe, so a new one is made on each call. The 'Z' in the
        // pattern is a literal character, not a zone, so the time zone must be set explicitly.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        // Without UTC the text would be read in the device's time zone and the resulting instant
        // shifted.
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.parse(s);
    }
}
