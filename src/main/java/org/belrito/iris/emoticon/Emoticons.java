/*
 * Replaces text emoticons such as :-) or ;P in a string with Unicode emoji characters.
 * initEmoticons builds, once, a static map from each emoticon to its emoji and a regex listing the
 * same emoticons; replaceEmoticons calls it on first use.
 */
package org.belrito.iris.emoticon;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Emoticons {


    private static HashMap<String, String> emoticonMap;
    private static Pattern emoticonPattern;

    public static void initEmoticons(){

        // Alternatives are tried left to right, so the longer forms come first: in "ok :-))" the
        // match is :-)) rather than :-) followed by a stray parenthesis.
        String emoticonRegex = "(:-D|:,-\\(|:-\\)\\)|:-\\(|:-O|:-\\)|;-\\)|:-P|:D|:,\\(|:\\)\\)|:\\(|:O|:\\)|;\\)|:P)";


        emoticonMap = new HashMap<>();


        // Every regex alternative needs a key here, because each match is looked up by its exact
        // text and a missing key would pass null as the replacement.
        emoticonMap.put(":-D",new String(Character.toChars(0x1F604)));
        emoticonMap.put(":,-(",new String(Character.toChars(0x1F622))); //0x1F622
        emoticonMap.put(":-))",new String(Character.toChars(0x1F602))); //0x1F602
        emoticonMap.put(":-(",new String(Character.toChars(0x1F61E)));
        emoticonMap.put(":-O",new String(Character.toChars(0x1F62E)));
        emoticonMap.put(":-)",new String(Character.toChars(0x1F600)));
        emoticonMap.put(";-)",new String(Character.toChars(0x1F609)));
        emoticonMap.put(":-P",new String(Character.toChars(0x1F61B)));
        emoticonMap.put(":D",new String(Character.toChars(0x1F604)));
        emoticonMap.put(":,(",new String(Character.toChars(0x1F622))); //0x1F622
        emoticonMap.put(":))",new String(Character.toChars(0x1F602))); //0x1F602
        emoticonMap.put(":(",new String(Character.toChars(0x1F61E)));
        emoticonMap.put(":O",new String(Character.toChars(0x1F62E)));
        emoticonMap.put(":)",new String(Character.toChars(0x1F600)));
        emoticonMap.put(";)",new String(Character.toChars(0x1F609)));
        emoticonMap.put(":P",new String(Character.toChars(0x1F61B)));





        emoticonPattern = Pattern.compile(emoticonRegex);
    }

    public static String replaceEmoticons(String source){
        if(emoticonPattern == null){
            initEmoticons();
        }
        if(!TextUtils.isEmpty(source)){
            int count = 0;
            Matcher matcher = emoticonPattern.matcher(source);
            StringBuffer result = new StringBuffer();

            while(matcher.find()){
                count++;
                matcher.appendReplacement(result,emoticonMap.get(matcher.group(0)));
            }

            // With no match the original string instance is returned; appendTail is needed only
            // after replacements, to copy the text after the last match.
            if(count > 0){
                matcher.appendTail(result);
                return result.toString();
            }
            else{
            return source;
            }
        }
        else{
            return source;
        }
    }

}
