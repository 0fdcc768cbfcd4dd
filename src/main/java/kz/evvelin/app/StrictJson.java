/*
 * Scans the JSON text recursively with a character offset. It rejects duplicate keys, nesting of
 * 100 levels or more, bad escapes, raw control characters, non-standard numbers and trailing text,
 * and only then lets org.json build the object.
 */
package kz.evvelin.app;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;
import org.json.JSONTokener;

/** Strict JSON validation pass (duplicate keys, depth, number syntax) before delegating to org.json. */
final class StrictJson {
    private final String s; private int at;
    private StrictJson(String s){this.s=s;}
    /**
     * Trailing whitespace is allowed. The org.json constructor then requires the top-level value
     * to be an object.
     */
    static JSONObject object(String text) throws Exception { StrictJson p=new StrictJson(text); p.value(0); p.ws(); p.need(p.at==text.length()); return new JSONObject(text); }
    private void need(boolean c) throws IOException { if(!c)throw new IOException(UiText.get("Некорректный JSON сборника (позиция ")+at+")"); }
    private void ws(){while(at<s.length()&&" \t\r\n".indexOf(s.charAt(at))>=0)at++;}
    private boolean take(char c){ws(); if(at<s.length()&&s.charAt(at)==c){at++;return true;}return false;}
    /**
     * Returns the decoded text, so keys written with different escapes but the same content count
     * as duplicates.
     */
    private String string() throws Exception { ws(); need(at<s.length()&&s.charAt(at)=='"'); int start=at++; boolean end=false; while(at<s.length()){char c=s.charAt(at++); if(c=='"'){end=true;break;} need(c>=0x20); if(c=='\\'){need(at<s.length()); char e=s.charAt(at++); need("\"\\/bfnrtu".indexOf(e)>=0); if(e=='u')for(int i=0;i<4;i++){need(at<s.length()&&Character.digit(s.charAt(at),16)>=0);at++;}}} need(end); return new JSONTokener(s.substring(start,at)).nextValue().toString(); }
    /**
     * A bare token runs to the next delimiter or whitespace. "01" and "1." fail the pattern, while
     * "1e999" matches but parses to infinity and fails.
     */
    private void value(int depth) throws Exception { need(depth<100); ws(); need(at<s.length()); char c=s.charAt(at); if(c=='"'){string();return;} if(take('{')){Set<String>k=new HashSet<>(); if(!take('}'))while(true){need(k.add(string()));need(take(':'));value(depth+1); if(take('}'))break;need(take(','));} return;} if(take('[')){ if(!take(']'))while(true){value(depth+1); if(take(']'))break;need(take(','));} return;} int start=at; while(at<s.length()&&",]} \t\r\n".indexOf(s.charAt(at))<0)at++; String token=s.substring(start,at); if(token.equals("true")||token.equals("false")||token.equals("null"))return; need(token.matches("-?(0|[1-9][0-9]*)(\\.[0-9]+)?([eE][+-]?[0-9]+)?")); double number=Double.parseDouble(token); need(!Double.isInfinite(number)&&!Double.isNaN(number)); }
}
