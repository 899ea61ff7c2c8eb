package net.sollebex.www.openguidelines;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Scanner;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

class search_result {
    search_result(File file, String _query){
        // The query is lowercased once here and each text is lowercased before matching, so
        // matching ignores case.
        this.query = _query.toLowerCase();
        this.file_obj = file;
        // The file name is the title unless an h1 text is found.
        this.title = file.getName();
        this.score = 0;
    }

    private String query;
    private File file_obj;
    private String title;
    private int score;
    private XmlPullParser myparser;

    void parse_file(){
            String file_name = this.file_obj.getName();
            // Files whose names start with "_" are never parsed and keep a score of zero.
            if(file_name.substring(0, 1).equals("_")){
               return;
            }

            int eventType = 0;
            // Heading level of the text being read, 0 outside h1..h4; any end tag resets it, so
            // text after a nested closing tag inside a heading counts as body text.
            int current_h = 0;
            // Where the last token error happened, as line:column
            String last_error = "";

            try (FileInputStream page_stream = new FileInputStream(this.file_obj)) {
                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                XmlPullParser parser = factory.newPullParser();
                parser.setInput(page_stream, null);
                eventType = parser.getEventType();
                this.score = 0;

                while (eventType != XmlPullParser.END_DOCUMENT) {

                        if (eventType == XmlPullParser.START_TAG){
                            String tag_name = parser.getName().toLowerCase();
                            if (tag_name.equals("h1")) {current_h=1;}
                            if (tag_name.equals("h2")) {current_h=2;}
                            if (tag_name.equals("h3")) {current_h=3;}
                            if (tag_name.equals("h4")) {current_h=4;}
                        }


                        if (eventType == XmlPullParser.TEXT) {
                            String temp_text = parser.getText();
                            temp_text = temp_text.trim();

                            if(current_h == 1){
                                // Each h1 text replaces the title, so the last h1 in the file
                                // wins.
                                this.title = temp_text;
                            }
                            // Each matching text node adds once however often the query occurs in
                            // it; for example an h2 match and two body matches give 5 + 1 + 1 = 7.
                            if (temp_text.toLowerCase().contains(this.query)) {
                                //Scoring System, if current_h then raise depending on how big H
                                if(current_h == 1){this.score += 10;}
                                else if(current_h == 2){this.score += 5;}
                                else if(current_h == 3){this.score += 3;}
                                else if(current_h == 4){this.score += 2;}
                                else{
                                    this.score += 1;
                                }

                            }
                        }

                        if(eventType == XmlPullParser.END_TAG){
                            current_h = 0;
                        }
                        // Resetting before nextToken means a token error leaves 0, which is not
                        // END_DOCUMENT, and the loop keeps trying the next token, until a second
                        // error at the same place shows that the parser can't get past it.
                        eventType = 0;
                        try { eventType = parser.nextToken();} catch (XmlPullParserException e) {
                            String error = parser.getLineNumber() + ":" + parser.getColumnNumber();
                            if (error.equals(last_error)) { break; }
                            last_error = error;
                        }
                }


            } catch (XmlPullParserException e) {
                // stop at the first parse error, keeping the score so far
            } catch (IOException e) {
                // stop at the first read error, keeping the score so far
            }


    }

    void parse_file_old(){
        Scanner s = null;
        String file_name = this.file_obj.getName();
        if(file_name.substring(0, 1).equals("_")){
            return;
        }

        try {
            s = new Scanner(this.file_obj).useDelimiter("\n");

            //for line in text, check if query is in line, if so, +1 score
            while(s.hasNext()){
                String temp_line = s.next();
                if(temp_line.toLowerCase().contains(this.query.toLowerCase())){
                    this.score++;
                }
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    int get_score(){
        return this.score;
    }
    String get_title(){return this.title;}
    String get_filename(){return this.file_obj.getName();}

}
