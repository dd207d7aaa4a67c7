/*
 * Holds one ComposableLambda wrapper per contacts-screen content block as static fields, created
 * once when the class is first loaded. Each wrapper pairs a fixed key with a block taken from
 * ContactsScreenLambdas, ContactsDialogLambdas, ContactsThemeLambdas or one of the icon
 * singletons. Callers can therefore pass the same wrapper on every composition instead of
 * allocating a new lambda. The fields initialize in declaration order, and reading each source
 * field first triggers initialization of that source class.
 */
package app.ui.contacts;

import androidx.compose.runtime.internal.ComposableLambda;
import androidx.compose.runtime.internal.ComposableLambdaKt;

/**
 * Composable singleton lambdas of the contacts screen.
 */
public abstract class ContactsScreenComposables {

    /**
     * The false argument creates the wrapper untracked, and the integer is its group key; the
     * block itself comes from the source field named last.
     */
    public static final ComposableLambda contentLambda01 = ComposableLambdaKt.composableLambdaInstance(-1441589275, false, ContactsScreenLambdas.lambda01);
    public static final ComposableLambda contentLambda02 = ComposableLambdaKt.composableLambdaInstance(252756095, false, ContactsScreenLambdas.lambda02);
    public static final ComposableLambda contentLambda03 = ComposableLambdaKt.composableLambdaInstance(-1016082648, false, ContactsScreenLambdas.lambda03);
    /**
     * Blocks from the dialog lambda class are mixed in among the screen blocks; the field numbers
     * follow one sequence across all source classes, not a separate count per class.
     */
    public static final ComposableLambda contentLambda04 = ComposableLambdaKt.composableLambdaInstance(645442430, false, ContactsDialogLambdas.lambda04);
    public static final ComposableLambda contentLambda05 = ComposableLambdaKt.composableLambdaInstance(-673646931, false, ContactsScreenLambdas.lambda05);
    public static final ComposableLambda contentLambda06 = ComposableLambdaKt.composableLambdaInstance(914718797, false, ContactsScreenLambdas.lambda06);
    public static final ComposableLambda contentLambda07 = ComposableLambdaKt.composableLambdaInstance(-1449122865, false, ContactsScreenLambdas.lambda07);
    public static final ComposableLambda contentLambda08 = ComposableLambdaKt.composableLambdaInstance(1679821076, false, ContactsDialogLambdas.lambda08);
    public static final ComposableLambda contentLambda09 = ComposableLambdaKt.composableLambdaInstance(-1062996092, false, ContactsDialogLambdas.lambda09);
    public static final ComposableLambda contentLambda10 = ComposableLambdaKt.composableLambdaInstance(1023944571, false, ContactsScreenLambdas.lambda10);
    public static final ComposableLambda contentLambda11 = ComposableLambdaKt.composableLambdaInstance(-1444300453, false, ContactsScreenLambdas.lambda11);
    public static final ComposableLambda contentLambda12 = ComposableLambdaKt.composableLambdaInstance(1224775194, false, ContactsScreenLambdas.lambda12);
    public static final ComposableLambda contentLambda13 = ComposableLambdaKt.composableLambdaInstance(-976709574, false, ContactsScreenLambdas.lambda13);
    public static final ComposableLambda contentLambda14 = ComposableLambdaKt.composableLambdaInstance(68837662, false, ContactsScreenLambdas.lambda14);
    public static final ComposableLambda contentLambda15 = ComposableLambdaKt.composableLambdaInstance(240774975, false, ContactsDialogLambdas.lambda15);
    /**
     * The only block taken from the theme lambda class.
     */
    public static final ComposableLambda contentLambda16 = ComposableLambdaKt.composableLambdaInstance(-1602860735, false, ContactsThemeLambdas.lambda16);
    public static final ComposableLambda contentLambda17 = ComposableLambdaKt.composableLambdaInstance(1373180423, false, ContactsScreenLambdas.lambda17);
    public static final ComposableLambda contentLambda18 = ComposableLambdaKt.composableLambdaInstance(945910694, false, ContactsScreenLambdas.lambda18);
    public static final ComposableLambda contentLambda19 = ComposableLambdaKt.composableLambdaInstance(518640965, false, ContactsScreenLambdas.lambda19);
    /**
     * For the icon singletons, the key here is the same one each singleton passes to
     * traceEventStart; for example, 706245289 appears both here and in ContactsPersonIconLambda.
     */
    public static final ComposableLambda personIconLambda20 = ComposableLambdaKt.composableLambdaInstance(706245289, false, ContactsPersonIconLambda.INSTANCE);
    public static final ComposableLambda contactRowLambda21 = ComposableLambdaKt.composableLambdaInstance(-1427079573, false, ContactsScreenLambdas.lambda21);
    public static final ComposableLambda contentLambda22 = ComposableLambdaKt.composableLambdaInstance(91371236, false, ContactsScreenLambdas.lambda22);
    public static final ComposableLambda contentLambda23 = ComposableLambdaKt.composableLambdaInstance(-335898493, false, ContactsScreenLambdas.lambda23);
    public static final ComposableLambda contentLambda24 = ComposableLambdaKt.composableLambdaInstance(-763168222, false, ContactsScreenLambdas.lambda24);
    /**
     * A second wrapper, around a separate person-icon singleton; both singletons draw the default
     * Person icon in a badge, but they are different objects with different keys, so changing one
     * leaves the other untouched.
     */
    public static final ComposableLambda personIconLambda25 = ComposableLambdaKt.composableLambdaInstance(591351950, false, PersonIconLambda.INSTANCE);
    /**
     * Wraps the singleton that draws the outlined mail icon in a badge, under the same key that
     * singleton traces with.
     */
    public static final ComposableLambda mailIconLambda26 = ComposableLambdaKt.composableLambdaInstance(1936302994, false, MailIconLambda.INSTANCE);
    public static final ComposableLambda contentLambda27 = ComposableLambdaKt.composableLambdaInstance(1752865831, false, ContactsScreenLambdas.lambda27);
    public static final ComposableLambda contentLambda28 = ComposableLambdaKt.composableLambdaInstance(-1196216567, false, ContactsDialogLambdas.lambda28);
    public static final ComposableLambda contentLambda29 = ComposableLambdaKt.composableLambdaInstance(1809779536, false, ContactsScreenLambdas.lambda29);
    public static final ComposableLambda contentLambda30 = ComposableLambdaKt.composableLambdaInstance(1220211577, false, ContactsScreenLambdas.lambda30);
    public static final ComposableLambda contentLambda31 = ComposableLambdaKt.composableLambdaInstance(252250648, false, ContactsScreenLambdas.lambda31);
    public static final ComposableLambda contentLambda32 = ComposableLambdaKt.composableLambdaInstance(-715710281, false, ContactsScreenLambdas.lambda32);
    public static final ComposableLambda contentLambda33 = ComposableLambdaKt.composableLambdaInstance(-1234147747, false, ContactsScreenLambdas.lambda33);
    public static final ComposableLambda contentLambda34 = ComposableLambdaKt.composableLambdaInstance(-817467706, false, ContactsScreenLambdas.lambda34);
    /**
     * Wraps the singleton that draws the folder icon in a badge, under the same key that singleton
     * traces with.
     */
    public static final ComposableLambda folderIconLambda35 = ComposableLambdaKt.composableLambdaInstance(401123599, false, FolderIconLambda.INSTANCE);
    /**
     * The last field; since every field is static and final, the set of wrappers is fixed once
     * class initialization completes.
     */
    public static final ComposableLambda contentLambda36 = ComposableLambdaKt.composableLambdaInstance(-1038212898, false, ContactsScreenLambdas.lambda36);
}
