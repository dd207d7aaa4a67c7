/*
 * Holds the screen's shared composable lambdas as static singletons. Each one is built once, when
 * the class initialises, by pairing a fixed integer key with a body object from
 * ClipboardScreenContent2, ClipboardRowContent or a class that exposes a single instance. Callers
 * read these fields instead of creating a composable lambda on every composition. The class is
 * abstract and has only static members, so it is never instantiated, and the JVM runs the static
 * block before any field is first read.
 */
package app.ui.clipboard;

import androidx.compose.runtime.internal.ComposableLambda;
import androidx.compose.runtime.internal.ComposableLambdaKt;

/* compiled from: ClipboardScreen.kt */
public abstract class ClipboardScreenLambdas {
    /**
     * Each field name carries the lambda's number. The fields are declared in text order, so
     * lambda10 follows lambda1, but the static block assigns them in numeric order from 1 to 33.
     */
    public static final ComposableLambda lambda1;
    public static final ComposableLambda lambda10;
    public static final ComposableLambda lambda11;
    public static final ComposableLambda lambda12;
    public static final ComposableLambda lambda13;
    public static final ComposableLambda lambda14;
    public static final ComposableLambda lambda15;
    public static final ComposableLambda lambda16;
    public static final ComposableLambda lambda17;
    public static final ComposableLambda lambda18;
    public static final ComposableLambda lambda19;
    public static final ComposableLambda lambda2;
    public static final ComposableLambda lambda20;
    public static final ComposableLambda lambda21;
    public static final ComposableLambda lambda22;
    public static final ComposableLambda lambda23;
    public static final ComposableLambda lambda24;
    public static final ComposableLambda lambda25;
    public static final ComposableLambda lambda26;
    public static final ComposableLambda lambda27;
    public static final ComposableLambda lambda28;
    public static final ComposableLambda lambda29;
    public static final ComposableLambda lambda3;
    public static final ComposableLambda lambda30;
    public static final ComposableLambda lambda31;
    public static final ComposableLambda lambda32;
    public static final ComposableLambda lambda33;
    public static final ComposableLambda lambda4;
    public static final ComposableLambda lambda5;
    public static final ComposableLambda lambda6;
    public static final ComposableLambda lambda7;
    public static final ComposableLambda lambda8;
    public static final ComposableLambda lambda9;

    static {
        // Every instance passes false as the second argument. The bodies are fixed static objects
        // that are assigned once here and never replaced.
        ClipboardScreenContent2 clipboardScreenContent2 = ClipboardScreenContent2.lambda1Body;
        lambda1 = ComposableLambdaKt.composableLambdaInstance(-235741618, false, clipboardScreenContent2);
        lambda2 = ComposableLambdaKt.composableLambdaInstance(-925573108, false, ClipboardScreenContent2.lambda2Body);
        // The bodies come from three sources: numbered bodies on ClipboardScreenContent2, numbered
        // bodies on ClipboardRowContent, and classes that expose one static instance, such as the
        // icons from lambda17 on.
        lambda3 = ComposableLambdaKt.composableLambdaInstance(-978229273, false, ClipboardRowContent.lambda3Body);
        lambda4 = ComposableLambdaKt.composableLambdaInstance(577716945, false, ClipboardScreenContent2.lambda4Body);
        lambda5 = ComposableLambdaKt.composableLambdaInstance(-1323145018, false, ClipboardRowContent.lambda5Body);
        // lambda6 to lambda8 wrap standalone singletons. lambda8 reads a field named INSTANCE,
        // while lambda6 and lambda7 read a field named instance, so each reference must match the
        // field name its class declares.
        lambda6 = ComposableLambdaKt.composableLambdaInstance(-1481333080, false, PreparingImageItem.instance);
        // The key tags the group the composer opens for this lambda. Here 515512396 is the same
        // number that ClipboardSyncPausedLabel passes to traceEventStart, so the wrapper and its
        // body share one key.
        lambda7 = ComposableLambdaKt.composableLambdaInstance(515512396, false, ClipboardSyncPausedLabel.instance);
        lambda8 = ComposableLambdaKt.composableLambdaInstance(-1617360377, false, ErrorBannerItem.INSTANCE);
        lambda9 = ComposableLambdaKt.composableLambdaInstance(1510061917, false, ClipboardScreenContent2.lambda9Body);
        lambda10 = ComposableLambdaKt.composableLambdaInstance(-678831845, false, ClipboardScreenContent2.lambda10Body);
        lambda11 = ComposableLambdaKt.composableLambdaInstance(-1722961674, false, ClipboardRowContent.lambda11Body);
        lambda12 = ComposableLambdaKt.composableLambdaInstance(-353178656, false, ClipboardScreenContent2.lambda12Body);
        lambda13 = ComposableLambdaKt.composableLambdaInstance(-669924907, false, ClipboardRowContent.lambda13Body);
        lambda14 = ComposableLambdaKt.composableLambdaInstance(-1011704066, false, ClipboardScreenContent2.lambda14Body);
        lambda15 = ComposableLambdaKt.composableLambdaInstance(-1088031927, false, ClipboardScreenContent2.lambda15Body);
        lambda16 = ComposableLambdaKt.composableLambdaInstance(944156905, false, ClipboardScreenContent2.lambda16Body);
        lambda17 = ComposableLambdaKt.composableLambdaInstance(1516659777, false, SaveAsClipIcon.INSTANCE);
        lambda18 = ComposableLambdaKt.composableLambdaInstance(87978214, false, DeleteIcon.INSTANCE);
        lambda19 = ComposableLambdaKt.composableLambdaInstance(1555953686, false, ClipboardScreenContent2.lambda19Body);
        lambda20 = ComposableLambdaKt.composableLambdaInstance(-1671565235, false, ClipboardScreenContent2.lambda20Body);
        lambda21 = ComposableLambdaKt.composableLambdaInstance(-1432409305, false, ClipboardRowContent.lambda21Body);
        lambda22 = ComposableLambdaKt.composableLambdaInstance(-2122671780, false, ClipboardRowContent.lambda22Body);
        lambda23 = ComposableLambdaKt.composableLambdaInstance(-551436997, false, ClipboardRowContent.lambda23Body);
        lambda24 = ComposableLambdaKt.composableLambdaInstance(-1857673064, false, ClipboardRowContent.lambda24Body);
        lambda25 = ComposableLambdaKt.composableLambdaInstance(833101853, false, ClipboardDismissIcon.instance);
        lambda26 = ComposableLambdaKt.composableLambdaInstance(-230162082, false, ClipboardCopyIcon.instance);
        lambda27 = ComposableLambdaKt.composableLambdaInstance(1340194464, false, SaveClipIcon.instance);
        lambda28 = ComposableLambdaKt.composableLambdaInstance(1697131223, false, CopyToClipboardIcon.instance);
        lambda29 = ComposableLambdaKt.composableLambdaInstance(1302727384, false, DeleteFromRecentIcon.instance);
        // The last four lambdas go back to ClipboardScreenContent2 bodies. A new lambda here needs
        // both a new static field above and a key that is not already used in this block.
        lambda30 = ComposableLambdaKt.composableLambdaInstance(213047709, false, ClipboardScreenContent2.lambda30Body);
        lambda31 = ComposableLambdaKt.composableLambdaInstance(-1861610682, false, ClipboardScreenContent2.lambda31Body);
        lambda32 = ComposableLambdaKt.composableLambdaInstance(905719202, false, ClipboardScreenContent2.lambda32Body);
        lambda33 = ComposableLambdaKt.composableLambdaInstance(-1112419713, false, ClipboardScreenContent2.lambda33Body);
    }
}
