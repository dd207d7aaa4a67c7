/*
 * Holds fifty-one shared composable lambdas that serve as fixed content slots, such as button
 * labels. Each field wraps a body taken from another class in a ComposableLambda with its own
 * integer key and tracking turned off. All of them are built together when the class is first
 * initialised. Callers cast a field to the function type their slot expects, as the contact-send
 * buttons do with screenContent22 and screenContent23.
 */
package app.ui.files;

import androidx.compose.runtime.internal.ComposableLambda;
import androidx.compose.runtime.internal.ComposableLambdaKt;

/**
 * Abstract with only static members, so it is never instantiated; the fields are reached through
 * the class itself.
 */
public abstract class ScreenLambdas {
    /**
     * Static initialisers run in declaration order on first access to any member, so the first
     * read of any field also builds every other lambda here.
     */
    public static final ComposableLambda screenContent1 = ComposableLambdaKt.composableLambdaInstance(515880516, false, ClipEditorState.screenContent1Body);

    /**
     * Every key in this class is distinct, and the second argument, false, creates each lambda
     * without tracking.
     */
    public static final ComposableLambda screenContent2 = ComposableLambdaKt.composableLambdaInstance(-1266278844, false, ClipEditorState.screenContent2Body);

    public static final ComposableLambda screenContent3 = ComposableLambdaKt.composableLambdaInstance(1763334971, false, ClipEditorState.screenContent3Body);

    public static final ComposableLambda screenContent4 = ComposableLambdaKt.composableLambdaInstance(1473480591, false, ClipEditorState.screenContent4Body);

    /**
     * Bodies come from three holder classes, AutoReply, DeviceLockedState and ClipEditorState,
     * each exposing a static field named after the lambda it feeds. The four fields that wrap a
     * singleton directly are the exceptions.
     */
    public static final ComposableLambda screenContent5 = ComposableLambdaKt.composableLambdaInstance(1521046365, false, AutoReply.screenContent5Body);

    public static final ComposableLambda screenContent6 = ComposableLambdaKt.composableLambdaInstance(1069114148, false, DeviceLockedState.screenContent6Body);

    public static final ComposableLambda screenContent7 = ComposableLambdaKt.composableLambdaInstance(973057477, false, AutoReply.screenContent7Body);

    public static final ComposableLambda screenContent8 = ComposableLambdaKt.composableLambdaInstance(-2014303584, false, DeviceLockedState.screenContent8Body);

    public static final ComposableLambda screenContent9 = ComposableLambdaKt.composableLambdaInstance(-191963274, false, AutoReply.screenContent9Body);

    public static final ComposableLambda screenContent10 = ComposableLambdaKt.composableLambdaInstance(1332845512, false, ClipEditorState.screenContent10Body);

    public static final ComposableLambda screenContent11 = ComposableLambdaKt.composableLambdaInstance(1938620294, false, ClipEditorState.screenContent11Body);

    public static final ComposableLambda screenContent12 = ComposableLambdaKt.composableLambdaInstance(-1048740767, false, DeviceLockedState.screenContent12Body);

    public static final ComposableLambda screenContent13 = ComposableLambdaKt.composableLambdaInstance(-565260981, false, ClipEditorState.screenContent13Body);

    public static final ComposableLambda screenContent14 = ComposableLambdaKt.composableLambdaInstance(-745853376, false, DeviceLockedState.screenContent14Body);

    public static final ComposableLambda screenContent15 = ComposableLambdaKt.composableLambdaInstance(1688641384, false, ClipEditorState.screenContent15Body);

    public static final ComposableLambda screenContent16 = ComposableLambdaKt.composableLambdaInstance(-552440824, false, ClipEditorState.screenContent16Body);

    public static final ComposableLambda screenContent17 = ComposableLambdaKt.composableLambdaInstance(1785478911, false, ClipEditorState.screenContent17Body);

    public static final ComposableLambda screenContent18 = ComposableLambdaKt.composableLambdaInstance(-422024865, false, ClipEditorState.screenContent18Body);

    public static final ComposableLambda screenContent19 = ComposableLambdaKt.composableLambdaInstance(1351222854, false, ClipEditorState.screenContent19Body);

    public static final ComposableLambda screenContent20 = ComposableLambdaKt.composableLambdaInstance(1481638813, false, ClipEditorState.screenContent20Body);

    public static final ComposableLambda screenContent21 = ComposableLambdaKt.composableLambdaInstance(653757660, false, DeviceLockedState.screenContent21Body);

    /**
     * The contact-send confirm button casts this lambda to Function3 and uses it as its label, so
     * its body takes a row scope, a composer and a change mask.
     */
    public static final ComposableLambda screenContent22 = ComposableLambdaKt.composableLambdaInstance(649950576, false, ClipEditorState.screenContent22Body);

    /**
     * The label of the contact-send cancel button, used in the same way as screenContent22.
     */
    public static final ComposableLambda screenContent23 = ComposableLambdaKt.composableLambdaInstance(414677038, false, ClipEditorState.screenContent23Body);

    public static final ComposableLambda screenContent24 = ComposableLambdaKt.composableLambdaInstance(-620346743, false, DeviceLockedState.screenContent24Body);

    public static final ComposableLambda screenContent25 = ComposableLambdaKt.composableLambdaInstance(-1750321924, false, ClipEditorState.screenContent25Body);

    public static final ComposableLambda screenContent26 = ComposableLambdaKt.composableLambdaInstance(1428677246, false, ClipEditorState.screenContent26Body);

    public static final ComposableLambda screenContent27 = ComposableLambdaKt.composableLambdaInstance(-1741033038, false, ClipEditorState.screenContent27Body);

    public static final ComposableLambda screenContent28 = ComposableLambdaKt.composableLambdaInstance(-444578124, false, ClipEditorState.screenContent28Body);

    public static final ComposableLambda screenContent29 = ComposableLambdaKt.composableLambdaInstance(1829423033, false, DeviceLockedState.screenContent29Body);

    public static final ComposableLambda screenContent30 = ComposableLambdaKt.composableLambdaInstance(-423284321, false, DeviceLockedState.screenContent30Body);

    public static final ComposableLambda screenContent31 = ComposableLambdaKt.composableLambdaInstance(1308633046, false, DeviceLockedState.screenContent31Body);

    public static final ComposableLambda screenContent32 = ComposableLambdaKt.composableLambdaInstance(1782473207, false, ClipEditorState.screenContent32Body);

    public static final ComposableLambda screenContent33 = ComposableLambdaKt.composableLambdaInstance(539209375, false, ClipEditorState.screenContent33Body);

    public static final ComposableLambda screenContent34 = ComposableLambdaKt.composableLambdaInstance(-543665352, false, DeviceLockedState.screenContent34Body);

    /**
     * Here the block is the INSTANCE singleton of EmptyInboxItem instead of a holder field;
     * screenContent37 and screenContent39 do the same with DecryptedBundle and BindingException.
     */
    public static final ComposableLambda screenContent35 = ComposableLambdaKt.composableLambdaInstance(175564803, false, EmptyInboxItem.INSTANCE);

    public static final ComposableLambda screenContent36 = ComposableLambdaKt.composableLambdaInstance(-535821422, false, DeviceLockedState.screenContent36Body);

    public static final ComposableLambda screenContent37 = ComposableLambdaKt.composableLambdaInstance(1917864661, false, DecryptedBundle.INSTANCE);

    public static final ComposableLambda screenContent38 = ComposableLambdaKt.composableLambdaInstance(1031634057, false, DeviceLockedState.screenContent38Body);

    public static final ComposableLambda screenContent39 = ComposableLambdaKt.composableLambdaInstance(1086914316, false, BindingException.INSTANCE);

    public static final ComposableLambda screenContent40 = ComposableLambdaKt.composableLambdaInstance(80519037, false, DeviceLockedState.screenContent40Body);

    /**
     * The fourth singleton-backed field, read through the lower-case instance field of
     * FilesEmptyStateContent.
     */
    public static final ComposableLambda screenContent41 = ComposableLambdaKt.composableLambdaInstance(-674648527, false, FilesEmptyStateContent.instance);

    public static final ComposableLambda screenContent42 = ComposableLambdaKt.composableLambdaInstance(-1230382010, false, ClipEditorState.screenContent42Body);

    public static final ComposableLambda screenContent43 = ComposableLambdaKt.composableLambdaInstance(-2040891025, false, ClipEditorState.screenContent43Body);

    public static final ComposableLambda screenContent44 = ComposableLambdaKt.composableLambdaInstance(-511571327, false, ClipEditorState.screenContent44Body);

    public static final ComposableLambda screenContent45 = ComposableLambdaKt.composableLambdaInstance(452072496, false, ClipEditorState.screenContent45Body);

    public static final ComposableLambda screenContent46 = ComposableLambdaKt.composableLambdaInstance(478218290, false, ClipEditorState.screenContent46Body);

    public static final ComposableLambda screenContent47 = ComposableLambdaKt.composableLambdaInstance(1324537527, false, DeviceLockedState.screenContent47Body);

    public static final ComposableLambda screenContent48 = ComposableLambdaKt.composableLambdaInstance(-809873224, false, DeviceLockedState.screenContent48Body);

    public static final ComposableLambda screenContent49 = ComposableLambdaKt.composableLambdaInstance(-1254389256, false, AutoReply.screenContent49Body);

    public static final ComposableLambda screenContent50 = ComposableLambdaKt.composableLambdaInstance(-1141426814, false, AutoReply.screenContent50Body);

    public static final ComposableLambda screenContent51 = ComposableLambdaKt.composableLambdaInstance(-2133147525, false, AutoReply.screenContent51Body);

    /**
     * Static getters exist for only seven fields, all of them backed by DeviceLockedState bodies;
     * every other field is read directly as a public static.
     */
    public static ComposableLambda getScreenContent12() { return screenContent12; }
    public static ComposableLambda getScreenContent14() { return screenContent14; }
    public static ComposableLambda getScreenContent21() { return screenContent21; }
    public static ComposableLambda getScreenContent24() { return screenContent24; }
    public static ComposableLambda getScreenContent29() { return screenContent29; }
    public static ComposableLambda getScreenContent6() { return screenContent6; }
    public static ComposableLambda getScreenContent8() { return screenContent8; }
}
