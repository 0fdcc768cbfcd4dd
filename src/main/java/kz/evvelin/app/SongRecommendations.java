/*
 * Ranks songs by content similarity. Each song's metadata becomes a feature set and then a
 * weighted vector. A profile summed from the favorites, dislikes and play signals stored in
 * SharedPreferences is compared against each song. recordPlay updates counters that rank reads
 * later. Scores add fixed bonuses and recency penalties to the similarity, and each candidate also
 * gets a short reason text.
 */
package kz.evvelin.app;

import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

final class SongRecommendations {
    /**
     * rank fills score and reason in place and returns these same objects.
     */
    static final class Candidate {
        final String key; final OsbBook.Song song; double score; String reason;
        Candidate(String key, OsbBook.Song song) { this.key = key; this.song = song; }
    }
    /**
     * The play count stops at 1,000,000 so repeated increments cannot overflow; the write is
     * asynchronous via apply.
     */
    static void recordPlay(SharedPreferences p,String key,long now){p.edit().putInt(key+":plays",Math.min(1_000_000,p.getInt(key+":plays",0)+1)).putLong(key+":lastPlayed",now).apply();}
    static double value(Map<String,Double>v,String k){Double d=v.get(k);return d==null?0:d;}
    // TF-IDF style weights, normalized to unit length.
    static Map<String,Double> vector(Set<String>features,Map<String,Integer>df,int count){Map<String,Double>v=new TreeMap<>();double norm=0;for(String f:features){double w=Math.log((count+1.0)/(df.get(f)+1.0))+1;v.put(f,w);norm+=w*w;}if(norm>0){norm=Math.sqrt(norm);for(String f:v.keySet())v.put(f,v.get(f)/norm);}return v;}
    /**
     * Returns 0 when either vector is all zeros; b's norm covers all of its keys, not only the
     * ones it shares with a.
     */
    static double cosine(Map<String,Double>a,Map<String,Double>b){double aa=0,ab=0;for(String f:a.keySet()){double wa=a.get(f);aa+=wa*wa;ab+=wa*value(b,f);}double bb=0;for(double wb:b.values())bb+=wb*wb;return aa==0||bb==0?0:ab/Math.sqrt(aa*bb);}

    // Genres are treated as tags so both match each other.
    private static Set<String>features(OsbBook.Song s){Set<String>raw=new TreeSet<>(s.metadata.features(s.author)),out=new TreeSet<>();for(String f:raw)out.add(f.startsWith("genre:")?"tag:"+f.substring(6):f);return out;}
    /**
     * Tempo and duration buckets go through UiText.get; for decades the stored suffix is replaced
     * by its UiText form.
     */
    private static String featureLabel(String f){String v=f.substring(f.indexOf(':')+1);if(f.startsWith("tempo:")||f.startsWith("duration:"))return UiText.get(v);if(f.startsWith("decade:")&&v.endsWith("-е"))return v.substring(0,v.length()-2)+UiText.get("-е");return v;}

    // Scores each candidate against a preference profile built from all other candidates' weighted feature vectors, then applies favorite, novelty and recency adjustments.
    static List<Candidate> rank(List<Candidate>input,SharedPreferences p,long now){Map<String,Candidate>unique=new LinkedHashMap<>();for(Candidate c:input)if(!unique.containsKey(c.key))unique.put(c.key,c);Map<String,Set<String>>sets=new HashMap<>();Map<String,Integer>df=new HashMap<>();for(Candidate c:unique.values()){Set<String>features=features(c.song);sets.put(c.key,features);for(String f:features)df.put(f,df.getOrDefault(f,0)+1);}Map<String,Map<String,Double>>vectors=new HashMap<>();Map<String,Double>profile=new TreeMap<>();Map<String,Double>weights=new HashMap<>();for(Candidate c:unique.values()){Map<String,Double>v=vector(sets.get(c.key),df,unique.size());vectors.put(c.key,v);boolean liked=p.getBoolean(c.key+":favorite",false),disliked=p.getBoolean(c.key+":disliked",false);int reinforcement=p.getInt(c.key+":qualified",0)+p.getInt(c.key+":confirmed",0);double w=disliked?-3:(liked?4:0)+Math.min(4,Math.log1p(reinforcement));weights.put(c.key,w);for(String f:v.keySet())profile.put(f,value(profile,f)+v.get(f)*w);}List<Candidate>result=new ArrayList<>();for(Candidate c:unique.values()){if(p.getBoolean(c.key+":disliked",false))continue;Map<String,Double>v=vectors.get(c.key),pu=new TreeMap<>(profile);for(String f:v.keySet())pu.put(f,value(pu,f)-weights.get(c.key)*v.get(f));double affinity=cosine(v,pu);boolean liked=p.getBoolean(c.key+":favorite",false),unplayed=!PlayHistory.played(p,c.key);c.score=affinity+(liked?.12:0)+(unplayed?.05:0);long recent=Math.max(p.getLong(c.key+":lastPlayed",0),PlayHistory.lastPlayed(p,c.key)),age=recent==0?Long.MAX_VALUE:Math.max(0,now-recent);if(age<30*60*1000L)c.score-=2;else if(age<24*60*60*1000L)c.score-=.25;String bestFeature="";double bestScore=0;for(String f:v.keySet()){double contribution=v.get(f)*value(pu,f);if(contribution>bestScore){bestScore=contribution;bestFeature=f;}}if(affinity>0&&bestScore>0)c.reason=bestFeature.startsWith("artist:")?UiText.get("Исполнитель из ваших предпочтений"):UiText.get("Похожа на то, что вам нравится · ")+featureLabel(bestFeature);else if(liked)c.reason=UiText.get("Из вашего избранного");else if(unplayed)c.reason=UiText.get(p.getInt(c.key+":plays",0)>0?"Попробуйте эту песню":"Попробуйте сыграть впервые");else c.reason=UiText.get("Вернитесь к знакомой песне");result.add(c);}Collections.sort(result,(a,b)->{int d=Double.compare(b.score,a.score);if(d!=0)return d;d=a.song.title.compareToIgnoreCase(b.song.title);return d!=0?d:a.key.compareTo(b.key);});return result;}
}
