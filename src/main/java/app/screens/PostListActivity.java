/*
 * Lists the items of one entry parsed from an XML post file and opens a tapped item in an external
 * browser or in an in-app web or video view. The file name comes from the intent extra
 * "post_data.xml", defaulting to that same name. AppConfig.openFile opens it, and the bundled raw
 * resource is parsed instead when that returns null. ContentParser leaves its result in the static
 * ContentParser.content, which becomes postList.
 */
package app.screens;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import app.feed.AppConfig;
import app.feed.ContentParser;
import app.feed.Item;
import app.feed.Schedule;
import app.feed.Stage;
import util.StringUtils;

import dk.jaldedex.common.activities.DrawerActivity;
import dk.jaldedex.common.activities.VideoWebViewActivity;
import dk.jaldedex.common.activities.WebViewActivity;
import dk.jaldedex.common.adapters.PostListAdapter;

import java.io.BufferedInputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public final class PostListActivity extends DrawerActivity implements AdapterView.OnItemClickListener {
    public PostListAdapter postAdapter;
    public Schedule postList;
    public StickyListHeadersListView postListView;

    @Override
    public final void onCreate(final Bundle bundle) {
        super.onCreate(bundle);

        // The layout goes first so setTitleIfEmpty can see any intent title.
        setupLayout(R.layout.fragment_sticky_list);
        setTitleIfEmpty(R.string.info_title);

        try {
            final SAXParserFactory spf = SAXParserFactory.newInstance();
            final SAXParser sp = spf.newSAXParser();
            final XMLReader xr = sp.getXMLReader();
            xr.setContentHandler(new ContentParser());
            final String xml = getIntent().getStringExtra("post_data.xml");
            // When present, the extra names the file; otherwise the default name is used.
            final BufferedInputStream in = AppConfig.openFile(this, xml != null ? xml : "post_data.xml");
            if (in != null) {
                xr.parse(new InputSource(in));
            } else {
                xr.parse(new InputSource(getResources().openRawResource(R.raw.post_data)));
            }
            // The result is read from a static field of ContentParser once parsing ends, not from
            // the handler instance.
            this.postList = ContentParser.content;
        } catch (final Exception e) {
            // Any failure while opening or parsing is printed and leaves postList null.
            System.out.println(e);
        }

        this.postListView = (StickyListHeadersListView) this.findViewById(R.id.list);
        // The empty view is shown while the adapter has no items.
        this.postListView.setEmptyView(this.findViewById(R.id.empty_list_item));

        // Only the items of the entry found under the string resource key are listed. A file that
        // could not be parsed leaves the list empty.
        this.postAdapter = new PostListAdapter(this, this.postList != null ? this.postList.findEntry(this.getString(R.string.title_lang_code)).getFirstStage() : new Stage());
        this.postListView.setAdapter(this.postAdapter);

        this.postListView.setOnItemClickListener(this);
    }

    @Override
    public final void onItemClick(final AdapterView<?> adapterView, final View view, final int position, final long id) {
        final Item item = (Item) this.postAdapter.getItem(position);
        // Types "browser" and "safari", in any letter case, open the URL in an external app via
        // ACTION_VIEW and are logged as browser events with a sanitized URL key.
        if (item.type.equalsIgnoreCase("browser") || item.type.equalsIgnoreCase("safari")) {
            this.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(item.url)));
            BaseActivity.logBrowserEvent(StringUtils.sanitize(item.url), item.title);
        } else {
            // Type "video" picks the video web view and every other type the plain web view; both
            // get the title, URL, code and key as extras.
            final Intent intent = item.type.equalsIgnoreCase("video") ? new Intent(this.getApplicationContext(), VideoWebViewActivity.class) : new Intent(this.getApplicationContext(), WebViewActivity.class);
            intent.putExtra("dk.jaldedex.title", item.title);
            intent.putExtra("dk.jaldedex.url_string", item.url);
            intent.putExtra("dk.jaldedex.config", item.code);
            intent.putExtra("dk.jaldedex.page_id", item.getKey());
            this.startActivity(intent);
            this.overridePendingTransition(2130771999, 2130772002);
        }
    }
}
