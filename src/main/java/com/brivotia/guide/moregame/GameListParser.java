/*
 * Reads the game list XML with an Android pull parser and builds one GameInfo for each
 * `ArcadeGame` element. The opening tag creates the object, child tags fill its fields, and
 * `NewFlag` appends it to the result. Unknown tags and all text outside the known children are
 * skipped. Parse and number errors propagate to the caller, and loadGameList catches them.
 */
package com.brivotia.guide.moregame;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class GameListParser {

    public static List<GameInfo> parseGameList(InputStream inStream) throws IOException, XmlPullParserException {

        // `agList` is created on START_DOCUMENT, which is the event reported before the first
        // `next()`. The caller still guards against a null result.
        List<GameInfo> agList = null;
        GameInfo ag = null;
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(inStream, "UTF-8");
        int eventType = parser.getEventType();

        while (eventType != XmlPullParser.END_DOCUMENT) {
            switch (eventType) {
                case XmlPullParser.START_DOCUMENT:

                    agList = new ArrayList<>();
                    break;

                case XmlPullParser.START_TAG:

                    // The match uses String equals, so tag names are case-sensitive and any tag
                    // not listed falls through untouched.
                    switch (parser.getName()) {

                        case "ArcadeGame":
                            ag = new GameInfo();
                            // The id is read from the first attribute by position, not by name.
                            // For example, `<ArcadeGame id="7">` gives 7. A non-numeric value
                            // throws NumberFormatException out of the whole parse.
                            ag.setId(Integer.valueOf(parser.getAttributeValue(0)));
                            break;

                        case "Gname":
                            // `nextText` consumes the element's text and leaves the parser on its
                            // END_TAG, so the `next()` below moves past that element.
                            ag.setTitle(parser.nextText());
                            break;

                        case "Pgname":
                            ag.setPackageName(parser.nextText());
                            break;

                        case "Iconname":
                            ag.setIconName(parser.nextText());
                            break;

                        case "Devname":
                            ag.setInfo(parser.nextText());
                            break;

                        // `NewFlag` closes the record: a game without it is never added. Tags that
                        // come after it still change the object already in the list, because the
                        // list holds the same reference.
                        case "NewFlag":
                            ag.setNewFlag(parser.nextText());
                            agList.add(ag);
                            break;
                    }

                    break;

            }
            eventType = parser.next();
        }

        return agList;
    }
}
