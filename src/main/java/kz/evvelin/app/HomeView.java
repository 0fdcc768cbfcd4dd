/*
 * Builds the scrollable home screen: a top bar with the app badge, a theme toggle and an info
 * button, then a heading and tappable cards that each run a Runnable the caller supplies. The
 * constructor sets up only the gradient background and an empty vertical body. setActions fills
 * the body, and because it clears the body first it can be called again to rebuild. onSizeChanged
 * later replaces the body's side padding to keep the content in a centered column.
 */
package kz.evvelin.app;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

final class HomeView extends ScrollView {
    /**
     * The only child of the ScrollView; every home element is added here.
     */
    private final LinearLayout body;
    /**
     * setFillViewport stretches body to at least the screen height. The side padding set here is
     * replaced once onSizeChanged runs.
     */
    HomeView(Context c){super(c);setFillViewport(true);setClipToPadding(false);setVerticalScrollBarEnabled(false);setBackground(new GradientDrawable(GradientDrawable.Orientation.TL_BR,new int[]{AppTheme.surface(),AppTheme.bg()}));body=new LinearLayout(c);body.setOrientation(LinearLayout.VERTICAL);body.setPadding(dp(18),dp(18),dp(18),dp(20));addView(body,new LayoutParams(MATCH_PARENT,WRAP_CONTENT));}
    void setActions(Runnable tuner, Runnable songs, Runnable trainer, Runnable chords, Runnable books,
                    Runnable about, Runnable theme){
        // The zero-width view with weight 1 takes up the free space and pushes the following icon
        // buttons to the right edge.
        body.removeAllViews();Context c=getContext();LinearLayout top=new LinearLayout(c);top.setGravity(Gravity.CENTER_VERTICAL);TextView badge=AppTheme.label(c,UiText.get("Аккордыч"),16,true);badge.setPadding(dp(15),dp(9),dp(15),dp(9));badge.setTextColor(0xff3d291f);badge.setBackground(AppTheme.surface(c,AppTheme.accent(),20));top.addView(badge);top.addView(new View(c),new LinearLayout.LayoutParams(0,1,1));
        // The theme icon and its description are chosen from AppTheme.dark() when the screen is
        // built, so they change only when setActions runs again. The second button gets its own
        // params with a 6dp left gap, while the first keeps the 48dp params set in iconButton.
        top.addView(iconButton(AppTheme.dark()? AppIcon.Kind.SUN:AppIcon.Kind.MOON,AppTheme.dark()?UiText.get("Включить светлую тему"):UiText.get("Включить тёмную тему"),theme));LinearLayout.LayoutParams info=new LinearLayout.LayoutParams(dp(48),dp(48));info.leftMargin=dp(6);top.addView(iconButton(AppIcon.Kind.INFO,UiText.get("О приложении"),about),info);body.addView(top);
        // The two headline lines are separate labels so the second can use the accent color; space
        // gives the first a 16dp top margin.
        TextView hi=AppTheme.label(c,UiText.get("Ваши сборники."),27,true);space(hi,16,0);body.addView(hi);TextView h2=AppTheme.label(c,UiText.get("Любимые песни."),27,true);h2.setTextColor(AppTheme.accent());body.addView(h2);
        TextView sub=AppTheme.label(c,UiText.get("Откройте сборник и играйте"),14,false);sub.setTextColor(AppTheme.muted());space(sub,9,16);body.addView(sub);
        body.addView(card(AppIcon.Kind.SONG,UiText.get("Мои песни"),UiText.get("Поиск, избранное и свои версии"),false,songs));
        body.addView(card(AppIcon.Kind.TUNER,UiText.get("Тюнер"),UiText.get("Настройка струнных по микрофону"),true,tuner));
        body.addView(card(AppIcon.Kind.TRAINER,UiText.get("Тренажёр"),UiText.get("Играйте и осваивайте аккорды"),false,trainer));
        // Large font scale: full-width cards instead of the two-column row.
        if(getResources().getConfiguration().fontScale>1.2f){body.addView(card(AppIcon.Kind.BOOKS,UiText.get("Мои сборники"),UiText.get("Импорт и новые песни"),false,books));
            // Returning here skips the two-column row below, so each action appears exactly once
            // in either layout.
            body.addView(card(AppIcon.Kind.CHORDS,UiText.get("Аккорды"),UiText.get("Схемы для игры"),false,chords));return;}
        // Both halves have weight 1 and a 5dp inner margin, leaving a 10dp gap between them.
        // Height MATCH_PARENT with baseline alignment off lets both cards fill the row's height
        // instead of lining up on their text.
        LinearLayout row=new LinearLayout(c);row.setBaselineAligned(false);LinearLayout.LayoutParams left=new LinearLayout.LayoutParams(0,MATCH_PARENT,1);left.rightMargin=dp(5);LinearLayout.LayoutParams right=new LinearLayout.LayoutParams(0,MATCH_PARENT,1);right.leftMargin=dp(5);
        row.addView(smallCard(AppIcon.Kind.BOOKS,UiText.get("Мои сборники"),UiText.get("Импорт и новые песни"),books),left);row.addView(smallCard(AppIcon.Kind.CHORDS,UiText.get("Аккорды"),UiText.get("Схемы для игры"),chords),right);body.addView(row,new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT));
    }
    /**
     * A 48dp square touch target with a centered 28dp icon; the content label is its only text,
     * read out by accessibility services.
     */
    private View iconButton(AppIcon.Kind kind,String contentLabel,Runnable action){FrameLayout b=new FrameLayout(getContext());b.setLayoutParams(new LinearLayout.LayoutParams(dp(48),dp(48)));AppTheme.clickable(b,AppTheme.surface(),24);b.setContentDescription(contentLabel);b.setOnClickListener(v->action.run());b.addView(new AppIcon(getContext(),kind),new FrameLayout.LayoutParams(dp(28),dp(28),Gravity.CENTER));return b;}
    /**
     * green picks the alternate tint for both the card and its icon circle; the content
     * description joins title and subtitle as "title. subtitle".
     */
    private View card(AppIcon.Kind kind,String title,String sub,boolean green,Runnable action){Context c=getContext();LinearLayout card=new LinearLayout(c);card.setGravity(Gravity.CENTER_VERTICAL);card.setPadding(dp(16),dp(17),dp(16),dp(17));card.setMinimumHeight(dp(96));AppTheme.clickable(card,green?AppTheme.color(0xfff2d9bd):AppTheme.surface(),24);card.setOnClickListener(v->action.run());card.setContentDescription(title+". "+sub);
        // The 54dp rounded mark holds a centered 34dp icon.
        FrameLayout mark=new FrameLayout(c);mark.setBackground(AppTheme.surface(c,AppTheme.color(green?0xffefc4a6:0xfff0d5ba),28));mark.addView(new AppIcon(c,kind),new FrameLayout.LayoutParams(dp(34),dp(34),Gravity.CENTER));card.addView(mark,new LinearLayout.LayoutParams(dp(54),dp(54)));
        // The text column takes the remaining width through weight 1, and the 10dp bottom margin
        // spaces consecutive full-width cards.
        LinearLayout box=new LinearLayout(c);box.setOrientation(LinearLayout.VERTICAL);box.setPadding(dp(14),0,0,0);box.addView(AppTheme.label(c,title,21,true));TextView t2=AppTheme.label(c,sub,14,false);t2.setTextColor(AppTheme.muted());t2.setPadding(0,dp(5),0,0);box.addView(t2);card.addView(box,new LinearLayout.LayoutParams(0,WRAP_CONTENT,1));LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT);lp.bottomMargin=dp(10);card.setLayoutParams(lp);return card;}
    /**
     * A compact vertical variant with no margins of its own; its spacing comes from the params the
     * row passes in.
     */
    private View smallCard(AppIcon.Kind kind,String title,String sub,Runnable action){Context c=getContext();LinearLayout card=new LinearLayout(c);card.setOrientation(LinearLayout.VERTICAL);card.setPadding(dp(14),dp(12),dp(14),dp(14));AppTheme.clickable(card,AppTheme.surface(),24);card.setOnClickListener(v->action.run());card.setContentDescription(title+". "+sub);card.addView(new AppIcon(c,kind),new LinearLayout.LayoutParams(dp(32),dp(32)));TextView t=AppTheme.label(c,title,16,true);t.setPadding(0,dp(7),0,dp(4));card.addView(t);TextView s=AppTheme.label(c,sub,12,false);s.setTextColor(AppTheme.muted());card.addView(s);return card;}
    /**
     * dp converts density-independent units to pixels through AppTheme.dp.
     */
    private void space(View v,int top,int bottom){LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT);p.setMargins(0,dp(top),0,dp(bottom));v.setLayoutParams(p);}private int dp(int v){return AppTheme.dp(getContext(),v);}
    @Override protected void onSizeChanged(int width,int height,int oldWidth,int oldHeight){
        super.onSizeChanged(width,height,oldWidth,oldHeight);
        // Center the content in a column at most 520dp wide.
        int sidePadding=Math.max(dp(18),(width-dp(520))/2);
        body.setPadding(sidePadding,dp(18),sidePadding,dp(20));
    }
}
