/*
 * Shows a tabbed program of stages, one page each, from an XML file that SAX parses into the
 * static ContentParser.content. The intent can name another file and a start page. A file that
 * AppConfig cannot open is replaced by the bundled raw resource of the same kind, and the title
 * distinguishes training data from program data. The entry for the app's language code becomes
 * program, and each of its stages feeds one CalendarListFragment page and one tab title.
 */
package app.screens;

import android.os.Bundle;
import android.widget.LinearLayout;

import androidx.viewpager.widget.ViewPager;

import app.feed.AppConfig;
import app.feed.ContentParser;
import app.feed.Day;
import app.feed.Stage;

import com.astuetz.PagerSlidingTabStrip;

import java.io.BufferedInputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import formats.Units;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public final class ProgramActivity2 extends ThemedActivity
{
   public ViewPager viewPager;
   public ProgramActivity2.ProgramPagerAdapter pagerAdapter;
   public Day program;

   @Override
   public final void onCreate(Bundle savedInstanceState)
   {
      String fileName = "program_data.xml";
      super.onCreate(savedInstanceState);
      this.setupLayout(R.layout.tabs_pager);
      this.setTitleIfEmpty(R.string.title_program);

      try
      {
         SAXParser parser = SAXParserFactory.newInstance().newSAXParser();
         XMLReader xmlReader = parser.getXMLReader();
         xmlReader.setContentHandler(new ContentParser());
         // The extra's key is the default file name itself; without that extra, program_data.xml
         // is loaded.
         String requestedFile = this.getIntent().getStringExtra("program_data.xml");
         if(requestedFile != null)
         {
            fileName = requestedFile;
         }

         BufferedInputStream stream = AppConfig.openFile(this, fileName);
         InputSource source;
         // Only the exact name training_data.xml selects the training title and raw fallback.
         // Every other name uses the program ones, even when the file is found.
         if(fileName.equals("training_data.xml"))
         {
            this.setTitle(R.string.title_training);
            if(stream != null)
            {
               source = new InputSource(stream);
            }
            else
            {
               source = new InputSource(this.getResources().openRawResource(R.raw.training_data));
            }
         }
         else
         {
            this.setTitle(R.string.title_program);
            if(stream != null)
            {
               source = new InputSource(stream);
            }
            else
            {
               source = new InputSource(this.getResources().openRawResource(R.raw.program_data));
            }
         }

         xmlReader.parse(source);
         // The parsed data is read from the static ContentParser.content after parsing.
         this.program = ContentParser.content.findEntry(this.getString(R.string.title_lang_code));
      }
      catch(Exception e)
      {
         // Exceptions are only printed, and layout setup continues with no stages.
         System.out.println(e);
         this.program = new Day();
      }

      ProgramActivity2.ProgramPagerAdapter adapter = new ProgramActivity2.ProgramPagerAdapter(this.getSupportFragmentManager());
      this.pagerAdapter = adapter;
      ViewPager pager = (ViewPager)this.findViewById(R.id.pager);
      this.viewPager = pager;
      pager.setAdapter(this.pagerAdapter);
      PagerSlidingTabStrip tabStrip = (PagerSlidingTabStrip)this.findViewById(R.id.tabs);
      tabStrip.setAllCaps(this.getResources().getBoolean(R.bool.tab_all_caps));
      tabStrip.setViewPager(this.viewPager);
      tabStrip.setTextSize(Units.toPixels(15));
      // Defaults to the first page, and the pager already has its adapter at this point.
      int startPage = this.getIntent().getIntExtra("start_page", 0);
      this.viewPager.setCurrentItem(startPage);
      int stageCount = this.program.stages.size();
      // With zero or one stage the tab strip is shrunk to 0 by 0 pixels rather than removed, so
      // the pager still shows the single page.
      if(stageCount < 2)
      {
         LinearLayout.LayoutParams hiddenParams = new LinearLayout.LayoutParams(0, 0);
         tabStrip.setLayoutParams(hiddenParams);
      }

   }

   /**
    * Reads program.stages on every call, so pages, titles and count all follow that list.
    */
   public final class ProgramPagerAdapter extends androidx.fragment.app.FragmentPagerAdapter
   {
      public ProgramPagerAdapter(androidx.fragment.app.FragmentManager fragmentManager)
      {
         super(fragmentManager, 0);
      }

      @Override
      public final androidx.fragment.app.Fragment getItem(int position)
      {
         // Each page receives its stage as a parcelable argument under program_group, so the
         // fragment can be rebuilt from its arguments.
         Stage stage = (Stage)ProgramActivity2.this.program.stages.get(position);
         androidx.fragment.app.Fragment fragment = new CalendarListFragment();
         Bundle arguments = new Bundle();
         arguments.putParcelable("program_group", stage);
         fragment.setArguments(arguments);
         return fragment;
      }

      @Override
      public final CharSequence getPageTitle(int position)
      {
         return ((Stage)ProgramActivity2.this.program.stages.get(position)).dateText;
      }

      @Override
      public final int getCount()
      {
         return ProgramActivity2.this.program.stages.size();
      }
   }
}
