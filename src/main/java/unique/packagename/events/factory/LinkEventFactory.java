/*
 * Handles link events: it supplies the link-specific data, entry, tiny entry and parser objects
 * and, in both directions, fills in a preview before passing the event to the base factory from
 * getBaseFactory. When the event has no headline yet, the linked page is fetched with Jsoup. Its
 * title, description and preview image are stored in the event's data3, data4 and data5 fields.
 * The fetch is a blocking network call on whichever thread runs the dispatch.
 */
package unique.packagename.events.factory;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import unique.packagename.events.data.EventData;
import unique.packagename.events.data.LinkEventData;
import unique.packagename.events.data.parser.ISipMessageEventParser;
import unique.packagename.events.data.parser.LinkDataParser;
import unique.packagename.events.entry.EventEntry;
import unique.packagename.events.entry.LinkEventEntry;
import unique.packagename.events.tiny.entry.LinkTinyEventEntry;
import unique.packagename.events.tiny.entry.TinyEventEntry;

class LinkEventFactory extends SubEventFactory {

    private static final String TAG = "LinkEventFa";
    /**
     * Being static, this one parser instance is shared by every call to getParser on every
     * instance of this factory.
     */
    private static final LinkDataParser NEW_INSTANCE_PARSER = new LinkDataParser();
    
    @Override
    public EventData newData() {
        return new LinkEventData();
    }
    
    @Override
    public EventData newData(Cursor c) {
        return new LinkEventData(c);
    }
    
    @Override
    public EventData newData(EventData data) {
        return new LinkEventData(data);
    }

    @Override
    public EventEntry getEntry() {
        return new LinkEventEntry();
    }
    
    @Override
    public TinyEventEntry getTinyEventEntry() {
        return new LinkTinyEventEntry();
    }

    @Override
    public ISipMessageEventParser getParser() {
        return NEW_INSTANCE_PARSER;
    }
    
	@Override
	public void dispatchOutgoingEvent(Context context, EventData data) {
		LinkEventData linkData = (LinkEventData)data;
		// The lookup runs only while the headline is empty, so an event that already has one is
		// passed on without network access.
		if (TextUtils.isEmpty(linkData.getHeadLine())) {
			//do the lookup
			setHeadlineAndDescription(linkData);
		}
		getBaseFactory(data).dispatchOutgoingEvent(context, linkData);
	}
	
	@Override
	public void dispatchIncomingEvent(Context context, EventData data) {
	    LinkEventData linkData = (LinkEventData)data;
        if (TextUtils.isEmpty(linkData.getHeadLine())) {
            //do the lookup
            setHeadlineAndDescription(linkData);
        }
        getBaseFactory(data).dispatchIncomingEvent(context, linkData);
    }

	private void setHeadlineAndDescription(LinkEventData m) {
		Map<String, String> ret = new HashMap<String, String>();
		try {
		    String url = m.getUrl();
		    if (!TextUtils.isEmpty(url)) {
		        if(!url.toLowerCase().startsWith("http://") && !url.toLowerCase().startsWith("https://")) {
		            url = "http://" + url;
		        }
		        // The request carries a fixed referrer and a desktop browser user agent, and get()
		        // parses the response into a document or throws IOException.
		        Document doc = Jsoup.connect(url)
                     .referrer("http://www.google.com")
                     .userAgent("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/56.0.2922.0 Safari/537.36")
                     .get();
		  
  	            // Only the first title element and the first description meta tag are used.
  	            Elements elm = doc.select("title");
	            if (elm.size() > 0) {
	                ret.put("title", elm.get(0).text());
	            }
	            elm = doc.select("meta[name=description]");
	            if (elm.size() > 0) {
	                ret.put("description",  elm.get(0).attr("content"));
	            }
	            Uri uri = Uri.parse(url);
	            String videoid = uri.getQueryParameter("v");
	            if(TextUtils.isEmpty(videoid)) {
	                videoid = uri.getLastPathSegment();
	            }
	            if((url.contains("youtube.") || url.contains("youtu.be")) && !TextUtils.isEmpty(videoid)) {
	                ret.put("image", "http://img.youtube.com/vi/"+videoid+"/default.jpg");
	            } else {
	                // For other pages, the first meta tag whose property ends in ":image", such as
	                // og:image, supplies the image, resolved to an absolute URL.
	                elm = doc.select("meta[property$=:image]");
	                Element ele = elm.first();
	                if (ele != null) {
	                    ret.put("image",  ele.absUrl("content"));
	                }
	            }
		        // Without a title, the original URL, not the scheme-prefixed one, becomes the
		        // headline. With a title, the description and image may still be null when the
		        // page lacks them.
		        if (TextUtils.isEmpty(ret.get("title"))) {
		            m.setData("data3", m.getUrl());
		        } else {
		            m.setData("data4", ret.get("description"));
		            m.setData("data3", ret.get("title"));
		            m.setData("data5", ret.get("image"));
		        }
		    }
		} catch(IOException e) {
		    // A failed fetch still sets the headline to the URL, while an empty URL leaves every
		    // field unchanged.
		    Log.w(TAG, "setHeadlineAndDescription cannot parse url:" + e.getMessage());
		    m.setData("data3", m.getUrl());
		}
	}

}
