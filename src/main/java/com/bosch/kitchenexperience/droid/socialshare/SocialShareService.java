/*
 * Builds the text for sharing a content element through other apps, and a chooser intent that
 * offers those apps. getCompleteSocialShareUrl builds the link. The per-channel text methods wrap
 * it with a title, a trimmed title or an email body. getShareIntent makes one explicit ACTION_SEND
 * intent for each app that handles plain text, with text chosen by package. It wraps them in a
 * chooser whose result reaches a broadcast receiver on newer API levels. sendAnalytics maps the
 * chosen component to a channel name and records it through ArticleEvents, and the injected fields
 * must be set before that call, getEmailText or getShareIntent.
 */
package com.bosch.kitchenexperience.droid.socialshare;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.os.Build;
import android.os.Parcelable;
import android.text.Html;
import android.text.Spanned;

import com.bosch.kitchenexperience.droid.MainApplication;
import com.bosch.kitchenexperience.droid.R;
import com.bosch.kitchenexperience.droid.analytics.ArticleEvents;
import com.bosch.kitchenexperience.droid.debug.log.DpsLog;
import com.bosch.kitchenexperience.droid.debug.log.DpsLogCategory;
import com.bosch.kitchenexperience.droid.model.Article;
import com.bosch.kitchenexperience.droid.model.ContentElement;
import com.bosch.kitchenexperience.droid.model.joins.CollectionElement;
import com.bosch.kitchenexperience.droid.utils.DeviceUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class SocialShareService {

    @Inject ArticleEvents _articleEvents;
    @Inject DeviceUtils _deviceUtils;

    @Inject
    public SocialShareService()
    {
    }

    /*
     * Composes the url to be shared. Specifically we are
     * a) attaching the latest content version if a viewRef exists
     * and b) if set, attaching the chosen 3rd party social sharing app
     */
    public String getCompleteSocialShareUrl(ContentElement contentElement, CollectionElement collectionElement, String interchangedType)
    {
        String completeSocialShareUrl = contentElement.getSocialSharingUrl();
        // A null URL becomes "", so the contains check and the appends below never dereference
        // null; an element with no URL yields "" or just the added parameters.
        if (completeSocialShareUrl == null) {
            completeSocialShareUrl = "";
        }

        // Parameters are added only to URLs containing this fragment, for example "…/ssp?id=1"
        // with href "v2" and type "Twitter" becomes "…/ssp?id=1&viewRef=v2&channel=Twitter".
        if(completeSocialShareUrl.contains("adobe.com/ssp")){
            String queryParam = collectionElement.getCollection().getLatestVersionHref();
            // Sideloaded collections never get a viewRef, even when a latest-version href exists.
            if (collectionElement.getCollection().isSideloaded()) {
                queryParam = null;
            }

            if (queryParam != null)
                completeSocialShareUrl += "&viewRef=" + queryParam;

            // The channel value is whatever the caller passes; getGenericText callers in
            // getShareIntent first pass the resolving activity's class name.
            if (interchangedType != null && !interchangedType.isEmpty())
                completeSocialShareUrl += "&channel=" + interchangedType;
        }

        try {
            //WhatsApp gets the url decoded
            if (interchangedType != null && interchangedType.equals("com.whatsapp.ContactPicker")) {
                // Decoding turns %XX escapes and '+' back into characters, only when the channel
                // equals this activity class name.
                completeSocialShareUrl = URLDecoder.decode(completeSocialShareUrl, "UTF-8");
            }
        } catch (UnsupportedEncodingException e) {
            DpsLog.e(DpsLogCategory.PARSING, e, "Unable to decode completeSocialShareUrl to share with Whatsapp");
            e.printStackTrace();
        }
        return completeSocialShareUrl;
    }


    /**
     * Provides the text for Generic
     */
    public String getGenericText(ContentElement contentElement, CollectionElement collectionElement, String interchangedType)
    {
        return contentElement.getTitle() + " " + getCompleteSocialShareUrl(contentElement, collectionElement, interchangedType);
    }


    /**
     * Provides the article link to be used in Facebook
     */
    public String getFacebookText(ContentElement contentElement, CollectionElement collectionElement)
    {
        // The Facebook text carries only the link, with no title.
        return getCompleteSocialShareUrl(contentElement, collectionElement, "Facebook");
    }


    /**
     * Provides the text for Twitter
     */
    public String getTwitterText(ContentElement contentElement, CollectionElement collectionElement)
    {
        //Titles longer than 116 chars are replaced by the short title or cut to 115 chars plus an ellipsis
        String title =  contentElement.getTitle();
        String shortTitle =  contentElement.getShortTitle();


        // For example, a 200-character title with an empty short title becomes its first 115
        // characters plus one ellipsis, 116 in all; an 80-character short title is used unchanged;
        // getShortTitle must not be null here.
        if(title.length() > 116)
        {
            if(shortTitle.isEmpty()) {
                title = title.substring(0, 115) + "\u2026";
            }
            else
            {
                // A short title that is itself over 116 characters is cut the same way to 115 plus
                // the ellipsis.
                if (shortTitle.length() > 116) {
                    title = shortTitle.substring(0, 115) + "\u2026";
                } else {
                    title = shortTitle;
                }
            }
        }

        return title + " " + getCompleteSocialShareUrl(contentElement, collectionElement, "Twitter");
    }


    /**
     * Provide simple email subject
     */
    public String getEmailSubject(ContentElement contentElement)
    {
        return contentElement.getTitle();
    }


    /**
     * We determinate the best text to be appended in an email share.
     */
    public String getArticleText(ContentElement contentElement)
    {
        String articleText = null;

        // Only Article instances can supply full article text; other elements go straight to the
        // fallbacks.
        if (contentElement instanceof Article) {
            Article article = (Article) contentElement;
            articleText = article.getArticleText();
        }

        // Fallback order is article text, abstract, short abstract, then "", so the result is
        // never null.
        if(articleText == null){
            if (contentElement.getAbstract() != null){
                articleText = contentElement.getAbstract();
            } else if (contentElement.getShortAbstract() != null){
                articleText = contentElement.getShortAbstract();
            } else {
                articleText =  "";
            }
        }

        return articleText;
    }

    /**
     * Tracks the 3rd party app chosen for social sharing and returns its channel name
     */
    public String sendAnalytics(ComponentName chosenComponent, CollectionElement collectionElement)
    {
        String interchangedType = "unknown";

        // Missing input returns "unknown" without recording any event.
        if (chosenComponent == null || collectionElement == null)
        {
            return interchangedType;
        }

        String packageName = chosenComponent.getPackageName();
        String className = chosenComponent.getClassName();
        if (packageName == null || className == null) {
            return interchangedType;
        }

        if (packageName.equals("com.facebook.katana")) {

            interchangedType = "Facebook";

        } else if (packageName.equals("com.twitter.android")) {

            interchangedType = "Twitter";

        } else if (packageName.equals("com.pinterest")) {

            interchangedType = "Pinterest";

        } else if (packageName.equals("com.google.android.apps.plus")) {

            interchangedType = "GooglePlus";

        } else if (packageName.equals("com.google.android.gm")) {

            interchangedType = "Mail";

        } else if (packageName.equals("com.google.android.apps.docs")) {

            // Other activities in this package keep "unknown", which is still tracked below.
            if (className
                    .equals("com.google.android.apps.docs.drive.clipboard.SendTextToClipboardActivity")) {

                interchangedType = "CopyToPasteboard";

            } else if (className
                    .equals("com.google.android.apps.docs.shareitem.UploadSharedItemActivity")) {

                interchangedType = "GoogleDrive";
            }

        } else if (packageName.equals("com.tencent.mm")) {

            interchangedType = "WeChat";

        } else if (packageName.equals("com.sina.weibo")) {

            interchangedType = "Weibo";

        } else if (packageName.equals("com.tencent.WBlog")) {

            interchangedType = "TencentWeibo";

        } else {
            // Any unlisted package is reported by its package name.
            interchangedType = packageName;
        }
        // Reached only with a non-null component, collection, package and class.
        _articleEvents.trackSocialShare(collectionElement, interchangedType);
        return interchangedType;
    }

    /**
     * Provide the email text, based in the contentElement HTML
     */
    public Spanned getEmailText(ContentElement contentElement, CollectionElement collectionElement, Resources resources)
    {
        String bodyTitle = "<p><b>" + contentElement.getTitle() + "</b></p>";
        String articleText = "<p>" + getArticleText(contentElement) + "</p>";
        // The link is added as bare text between the article paragraph and the "--" separator.
        String readMoreText = getCompleteSocialShareUrl(contentElement, collectionElement, "Mail");
        // shared_via is a format string that receives the app label from DeviceUtils.
        String sharedVia = "<p>" + String.format(resources.getString(R.string.shared_via),
                _deviceUtils.getApplicationLabel()) + "</p>";
        Spanned text;
        // From API 24 the flag overload is used; legacy mode keeps the older paragraph handling.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
            text = Html.fromHtml("<br>" + bodyTitle + articleText + readMoreText + "<p>--</p>" + sharedVia, Html.FROM_HTML_MODE_LEGACY);
        }
        else{
            text = Html.fromHtml("<br>" + bodyTitle + articleText + readMoreText + "<p>--</p>" + sharedVia);
        }
        return text;
    }


    public Intent getShareIntent(Context context, CollectionElement collectionElement, String chindIntentAction)
    {
        PackageManager packageManager = context.getPackageManager();
        Resources resources = context.getResources();

        ContentElement contentElement = collectionElement.getContentElement();

        //This chindIntent is used for our custom BroadcastReceiver
        Intent chindIntent = new Intent("social.analytics." + chindIntentAction);
        // Limiting the broadcast to this app's package means only its own receivers get the
        // chooser callback, whose action is the prefix plus the caller's action.
        chindIntent.setPackage(MainApplication.getAppContext().getPackageName());
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, chindIntent, 0);
        // From API 22 the chooser uses this sender to report the chosen component, which the
        // receiver can pass to sendAnalytics.
        IntentSender intentSender = pendingIntent.getIntentSender();


        Intent defaultIntent = new Intent(android.content.Intent.ACTION_SEND);
        defaultIntent.setType("text/plain");

        //Make a broad list of possible resolving intents
        List<ResolveInfo> activities = packageManager.queryIntentActivities(defaultIntent, 0);


        //We make a custom list to manipulate indexes if needed
        List<Intent> customIntents = new ArrayList<>();

        // If no activity handles plain-text sends, the bare ACTION_SEND intent with no text and no
        // chooser is returned.
        Intent shareIntent = defaultIntent;

        if (!activities.isEmpty()) {
            for(ResolveInfo resolveInfo: activities){
                Intent targetIntent = new Intent(Intent.ACTION_SEND);
                targetIntent.setType("text/plain");
                //Temporally set body to use; if no customization needed this is then used.
                targetIntent.putExtra(Intent.EXTRA_TEXT, getGenericText(contentElement, collectionElement, resolveInfo.activityInfo.name));
                // The flag marks apps whose text was customized, so their intents are placed
                // first.
                Boolean topPriority = false;
                targetIntent.setPackage(resolveInfo.activityInfo.packageName);
                // Setting the class makes the intent explicit, so each chooser entry opens exactly
                // this activity.
                targetIntent.setClassName(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name);

                // getPackage is non-null here because setPackage was called just above.
                if (targetIntent.getPackage().equals("com.facebook.katana")){

                    targetIntent.putExtra(Intent.EXTRA_TEXT, getFacebookText(contentElement, collectionElement));
                    topPriority = true;

                } else if (targetIntent.getPackage().equals("com.twitter.android")){

                    targetIntent.putExtra(Intent.EXTRA_TEXT, getTwitterText(contentElement, collectionElement));
                    if(resolveInfo.activityInfo.name.contains("DMActivity")){
                        // The Twitter direct-message activity is wrapped in a LabeledIntent with
                        // its own label and the resolved icon, so the chooser shows it as a
                        // separate entry.
                        Intent dmIntent = new LabeledIntent(targetIntent, resolveInfo.activityInfo.packageName, "Direct Message", resolveInfo.icon);
                        targetIntent = dmIntent;
                    }
                    topPriority = true;

                } else if (targetIntent.getPackage().equals("com.pinterest")){

                    targetIntent.putExtra(Intent.EXTRA_TEXT, getGenericText(contentElement, collectionElement, "Pinterest"));
                    topPriority = true;

                } else if (targetIntent.getPackage().equals("com.google.android.apps.plus")){

                    targetIntent.putExtra(Intent.EXTRA_TEXT, getGenericText(contentElement, collectionElement, "GooglePlus"));
                    topPriority = true;

                } else if (targetIntent.getPackage().equals("com.google.android.gm")){

                    defaultIntent.setType("text/html");
                    // The Gmail target gets a subject and a Spanned HTML body in place of the
                    // generic plain text.
                    targetIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getEmailSubject(contentElement));
                    targetIntent.putExtra(Intent.EXTRA_TEXT, getEmailText(contentElement, collectionElement, resources));
                    topPriority = true;

                } else if (targetIntent.getPackage().equals("com.google.android.apps.docs") && resolveInfo.activityInfo.name
                        .equals("com.google.android.apps.docs.drive.clipboard.SendTextToClipboardActivity")) {
                    // The clipboard activity gets only the link, with no title.
                    targetIntent.putExtra(Intent.EXTRA_TEXT, getCompleteSocialShareUrl(contentElement, collectionElement, "CopyToPasteboard"));
                    topPriority = true;
                }

                //Customized intents go first, standard ones after them.
                if (topPriority){
                    //Prepend customized
                    customIntents.add(0, targetIntent);
                } else {
                    //Append standard
                    customIntents.add(targetIntent);
                }
            }

            //From API 22 on the chooser reports the chosen component through the IntentSender
            if (Build.VERSION.SDK_INT  >= Build.VERSION_CODES.LOLLIPOP_MR1){
                // The last list entry becomes the chooser's main target and the rest become
                // initial intents shown first; the list cannot be empty because activities was
                // not. For example, resolved [Gmail, Notes, Facebook] become [Facebook, Gmail,
                // Notes], so Notes is the target and Facebook and Gmail lead.
                defaultIntent = Intent.createChooser(customIntents.remove(customIntents.size() - 1), resources.getString(R.string.chooser_title), intentSender);
            } else {
                defaultIntent = Intent.createChooser(customIntents.remove(customIntents.size() - 1), resources.getString(R.string.chooser_title));
                // Before API 22 the chosen app cannot be reported, so the share is recorded as
                // "unknown" when the chooser is built, whether or not the user picks anything.
                _articleEvents.trackSocialShare(collectionElement, "unknown");
            }

            // The remaining intents are passed as a Parcelable array, since EXTRA_INITIAL_INTENTS
            // expects one.
            defaultIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, customIntents.toArray(new Parcelable[0]));
            shareIntent = defaultIntent;
        }
        return shareIntent;
    }
}
