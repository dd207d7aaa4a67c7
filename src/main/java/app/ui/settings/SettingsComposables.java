/*
 * Wraps each settings content block in a ComposableLambda held in a static final field, so every
 * reader shares one instance created when the class initializes. Each field pairs an integer key
 * and an untracked flag with a block taken either from a numbered field of a slot holder class or
 * from a singleton's INSTANCE. Fields initialize top to bottom the first time any of them is read,
 * and each initializer first loads the class that owns its block. The class is abstract and has
 * only static members, so it is never instantiated.
 */
package app.ui.settings;

import androidx.compose.runtime.internal.ComposableLambda;
import androidx.compose.runtime.internal.ComposableLambdaKt;

// Composable lambda singletons used by the settings screen.
public abstract class SettingsComposables {
    /**
     * The integer is the group key the runtime uses when this lambda is invoked: two lambdas at
     * the same call site with different keys count as different groups, and state remembered
     * inside the old one is dropped. Passing false makes the instance untracked, so it records no
     * recompose scopes for its readers; nothing in this class swaps its block after creation.
     */
    public static final ComposableLambda settingsContent001 =
            ComposableLambdaKt.composableLambdaInstance(
                    527816097, false, SettingsSlotsB.content001);

    /**
     * When the block comes from a slot holder, the holder's field has the same three-digit suffix
     * as the wrapper, here content002 for settingsContent002. Keeping that pairing makes each
     * wrapper easy to trace to its block.
     */
    public static final ComposableLambda settingsContent002 =
            ComposableLambdaKt.composableLambdaInstance(
                    -1260053725, false, SettingsSlotsB.content002);

    public static final ComposableLambda settingsContent003 =
            ComposableLambdaKt.composableLambdaInstance(
                    999101800, false, SettingsSlotsC.content003);

    public static final ComposableLambda settingsContent004 =
            ComposableLambdaKt.composableLambdaInstance(
                    -1639173570, false, SettingsSlotsB.content004);

    public static final ComposableLambda settingsContent005 =
            ComposableLambdaKt.composableLambdaInstance(
                    105166889, false, SettingsSlotsC.content005);

    public static final ComposableLambda settingsContent006 =
            ComposableLambdaKt.composableLambdaInstance(
                    -178245438, false, SettingsSlotsB.content006);

    /**
     * First block taken from SettingsSlotsZ. Like SettingsSlotsB and SettingsSlotsC, it exposes
     * several numbered content fields, while the other sources each expose a single INSTANCE.
     */
    public static final ComposableLambda settingsContent007 =
            ComposableLambdaKt.composableLambdaInstance(
                    2080910087, false, SettingsSlotsZ.content007);

    public static final ComposableLambda settingsContent008 =
            ComposableLambdaKt.composableLambdaInstance(
                    -1146806675, false, SettingsSlotsZ.content008);

    public static final ComposableLambda settingsContent009 =
            ComposableLambdaKt.composableLambdaInstance(
                    903562849, false, SettingsSlotsB.content009);

    public static final ComposableLambda settingsContent010 =
            ComposableLambdaKt.composableLambdaInstance(
                    -1132248922, false, SettingsSlotsC.content010);

    public static final ComposableLambda settingsContent011 =
            ComposableLambdaKt.composableLambdaInstance(
                    1985371136, false, SettingsSlotsB.content011);

    public static final ComposableLambda settingsContent012 =
            ComposableLambdaKt.composableLambdaInstance(
                    -50440635, false, SettingsSlotsC.content012);

    public static final ComposableLambda settingsContent013 =
            ComposableLambdaKt.composableLambdaInstance(
                    711516475, false, SettingsSlotsB.content013);

    public static final ComposableLambda settingsContent014 =
            ComposableLambdaKt.composableLambdaInstance(
                    -1076353347, false, SettingsSlotsB.content014);

    public static final ComposableLambda settingsContent015 =
            ComposableLambdaKt.composableLambdaInstance(
                    1182802178, false, SettingsSlotsC.content015);

    public static final ComposableLambda settingsContent016 =
            ComposableLambdaKt.composableLambdaInstance(
                    2009183220, false, SettingsSlotsB.content016);

    public static final ComposableLambda settingsContent017 =
            ComposableLambdaKt.composableLambdaInstance(
                    -195809031, false, SettingsSlotsC.content017);

    public static final ComposableLambda settingsContent018 =
            ComposableLambdaKt.composableLambdaInstance(
                    -1065229601, false, SettingsSlotsC.content018);

    public static final ComposableLambda settingsContent019 =
            ComposableLambdaKt.composableLambdaInstance(
                    826165685, false, SettingsSlotsB.content019);

    public static final ComposableLambda settingsContent020 =
            ComposableLambdaKt.composableLambdaInstance(
                    -1378826566, false, SettingsSlotsC.content020);

    public static final ComposableLambda settingsContent021 =
            ComposableLambdaKt.composableLambdaInstance(
                    2046720160, false, SettingsSlotsC.content021);

    /**
     * Here the block is itself a singleton object rather than a numbered field, so the suffix
     * pairing does not apply; the same holds for every INSTANCE-based entry below.
     */
    public static final ComposableLambda settingsContent022 =
            ComposableLambdaKt.composableLambdaInstance(
                    984452611, false, DangerHeaderItem.INSTANCE);

    public static final ComposableLambda settingsContent023 =
            ComposableLambdaKt.composableLambdaInstance(
                    700722435, false, SettingsSlotsC.content023);

    public static final ComposableLambda settingsContent024 =
            ComposableLambdaKt.composableLambdaInstance(
                    -579216001, false, SettingsSlotsE.INSTANCE);

    public static final ComposableLambda settingsContent025 =
            ComposableLambdaKt.composableLambdaInstance(
                    13409196, false, SettingsSlotsC.content025);

    public static final ComposableLambda settingsContent026 =
            ComposableLambdaKt.composableLambdaInstance(
                    -1646781144, false, SettingsSlotsF.INSTANCE);

    public static final ComposableLambda settingsContent027 =
            ComposableLambdaKt.composableLambdaInstance(
                    -2081351446, false, SettingsSlotsB.content027);

    public static final ComposableLambda settingsContent028 =
            ComposableLambdaKt.composableLambdaInstance(
                    -406709749, false, SettingsSlotsC.content028);

    public static final ComposableLambda settingsContent029 =
            ComposableLambdaKt.composableLambdaInstance(
                    -2066900089, false, SettingsSlotsG.INSTANCE);

    public static final ComposableLambda settingsContent030 =
            ComposableLambdaKt.composableLambdaInstance(
                    -826828694, false, SettingsSlotsC.content030);

    public static final ComposableLambda settingsContent031 =
            ComposableLambdaKt.composableLambdaInstance(
                    1807948262, false, SettingsSlotsH.INSTANCE);

    public static final ComposableLambda settingsContent032 =
            ComposableLambdaKt.composableLambdaInstance(
                    828829643, false, NotificationsHeaderItem.INSTANCE);

    public static final ComposableLambda settingsContent033 =
            ComposableLambdaKt.composableLambdaInstance(
                    -1075352639, false, SettingsSlotsC.content033);

    public static final ComposableLambda settingsContent034 =
            ComposableLambdaKt.composableLambdaInstance(
                    1939676221, false, SettingsSlotsJ.INSTANCE);

    public static final ComposableLambda settingsContent035 =
            ComposableLambdaKt.composableLambdaInstance(
                    -1762665878, false, SettingsSlotsC.content035);

    public static final ComposableLambda settingsContent036 =
            ComposableLambdaKt.composableLambdaInstance(
                    872111078, false, SettingsSlotsK.INSTANCE);

    public static final ComposableLambda settingsContent037 =
            ComposableLambdaKt.composableLambdaInstance(
                    2112182473, false, SettingsSlotsC.content037);

    public static final ComposableLambda settingsContent038 =
            ComposableLambdaKt.composableLambdaInstance(
                    867039718, false, SettingsSlotsC.content038);

    public static final ComposableLambda settingsContent039 =
            ComposableLambdaKt.composableLambdaInstance(
                    451992133, false, SettingsSlotsL.INSTANCE);

    public static final ComposableLambda settingsContent040 =
            ComposableLambdaKt.composableLambdaInstance(
                    1692063528, false, SettingsSlotsC.content040);

    public static final ComposableLambda settingsContent041 =
            ComposableLambdaKt.composableLambdaInstance(
                    446920773, false, SettingsSlotsC.content041);

    public static final ComposableLambda settingsContent042 =
            ComposableLambdaKt.composableLambdaInstance(
                    31873188, false, SettingsSlotsM.INSTANCE);

    public static final ComposableLambda settingsContent043 =
            ComposableLambdaKt.composableLambdaInstance(
                    -947245431, false, StorageSectionHeaderLambda.INSTANCE);

    public static final ComposableLambda settingsContent044 =
            ComposableLambdaKt.composableLambdaInstance(
                    1443539583, false, SettingsSlotsC.content044);

    public static final ComposableLambda settingsContent045 =
            ComposableLambdaKt.composableLambdaInstance(
                    -1663897892, false, SettingsSlotsC.content045);

    public static final ComposableLambda settingsContent046 =
            ComposableLambdaKt.composableLambdaInstance(
                    163601147, false, SettingsSlotsO.INSTANCE);

    public static final ComposableLambda settingsContent047 =
            ComposableLambdaKt.composableLambdaInstance(
                    756226344, false, SettingsSlotsC.content047);

    public static final ComposableLambda settingsContent048 =
            ComposableLambdaKt.composableLambdaInstance(
                    -903963996, false, SettingsSlotsP.INSTANCE);

    public static final ComposableLambda settingsContent049 =
            ComposableLambdaKt.composableLambdaInstance(
                    336107399, false, SettingsSlotsC.content049);

    public static final ComposableLambda settingsContent050 =
            ComposableLambdaKt.composableLambdaInstance(
                    -1324082941, false, SettingsSlotsQ.INSTANCE);

    public static final ComposableLambda settingsContent051 =
            ComposableLambdaKt.composableLambdaInstance(
                    1571646791, false, AccountHeaderItem.INSTANCE);

    public static final ComposableLambda settingsContent052 =
            ComposableLambdaKt.composableLambdaInstance(
                    -1612473927, false, SettingsSlotsS.INSTANCE);

    public static final ComposableLambda settingsContent053 =
            ComposableLambdaKt.composableLambdaInstance(
                    -1019848730, false, SettingsSlotsC.content053);

    public static final ComposableLambda settingsContent054 =
            ComposableLambdaKt.composableLambdaInstance(
                    1614928226, false, SettingsSlotsT.INSTANCE);

    public static final ComposableLambda settingsContent055 =
            ComposableLambdaKt.composableLambdaInstance(
                    -1439967675, false, SettingsSlotsC.content055);

    public static final ComposableLambda settingsContent056 =
            ComposableLambdaKt.composableLambdaInstance(
                    1609856866, false, SettingsSlotsC.content056);

    public static final ComposableLambda settingsContent057 =
            ComposableLambdaKt.composableLambdaInstance(
                    1194809281, false, PowerIconComposable.INSTANCE);

    public static final ComposableLambda settingsContent058 =
            ComposableLambdaKt.composableLambdaInstance(
                    760238979, false, SettingsSlotsB.content058);

    public static final ComposableLambda settingsContent059 =
            ComposableLambdaKt.composableLambdaInstance(
                    -204428283, false, RestartIconLambda.INSTANCE);

    public static final ComposableLambda settingsContent060 =
            ComposableLambdaKt.composableLambdaInstance(
                    -2108610565, false, SettingsSlotsC.content060);

    public static final ComposableLambda settingsContent061 =
            ComposableLambdaKt.composableLambdaInstance(
                    -921080744, false, SettingsSlotsC.content061);

    public static final ComposableLambda settingsContent062 =
            ComposableLambdaKt.composableLambdaInstance(
                    906418295, false, SettingsSlotsW.INSTANCE);

    public static final ComposableLambda settingsContent063 =
            ComposableLambdaKt.composableLambdaInstance(
                    173006009, false, SettingsSlotsB.content063);

    public static final ComposableLambda settingsContent064 =
            ComposableLambdaKt.composableLambdaInstance(
                    1499043492, false, SettingsSlotsC.content064);

    public static final ComposableLambda settingsContent065 =
            ComposableLambdaKt.composableLambdaInstance(
                    253900737, false, SettingsSlotsC.content065);

    public static final ComposableLambda settingsContent066 =
            ComposableLambdaKt.composableLambdaInstance(
                    -161146848, false, DeleteForeverIconLambda.INSTANCE);

    public static final ComposableLambda settingsContent067 =
            ComposableLambdaKt.composableLambdaInstance(
                    -595717150, false, SettingsSlotsB.content067);

    public static final ComposableLambda settingsContent068 =
            ComposableLambdaKt.composableLambdaInstance(
                    -2016931350, false, SupportSectionHeader.INSTANCE);

    public static final ComposableLambda settingsContent069 =
            ComposableLambdaKt.composableLambdaInstance(
                    -45717614, false, SettingsSlotsZ.content069);

    public static final ComposableLambda settingsContent070 =
            ComposableLambdaKt.composableLambdaInstance(
                    -1069103466, false, SettingsSlotsA0.INSTANCE);

    public static final ComposableLambda settingsContent071 =
            ComposableLambdaKt.composableLambdaInstance(
                    501960872, false, PrivacyHeaderItem.INSTANCE);

    public static final ComposableLambda settingsContent072 =
            ComposableLambdaKt.composableLambdaInstance(
                    -1821792688, false, SettingsSlotsZ.content072);

    public static final ComposableLambda settingsContent073 =
            ComposableLambdaKt.composableLambdaInstance(
                    1449788756, false, SettingsSlotsC0.INSTANCE);

    public static final ComposableLambda settingsContent074 =
            ComposableLambdaKt.composableLambdaInstance(
                    -1653666617, false, SettingsSlotsZ.content074);

    public static final ComposableLambda settingsContent075 =
            ComposableLambdaKt.composableLambdaInstance(
                    -1598386358, false, SettingsSlotsZ.content075);

    public static final ComposableLambda settingsContent076 =
            ComposableLambdaKt.composableLambdaInstance(
                    -1579959605, false, SettingsSlotsD0.INSTANCE);

    public static final ComposableLambda settingsContent077 =
            ComposableLambdaKt.composableLambdaInstance(
                    1585137071, false, SettingsSlotsZ.content077);

    public static final ComposableLambda settingsContent078 =
            ComposableLambdaKt.composableLambdaInstance(
                    561751219, false, SettingsSlotsE0.INSTANCE);

    public static final ComposableLambda settingsContent079 =
            ComposableLambdaKt.composableLambdaInstance(
                    1379646580, false, SettingsSlotsF0.INSTANCE);

    public static final ComposableLambda settingsContent080 =
            ComposableLambdaKt.composableLambdaInstance(
                    1753263142, false, SettingsSlotsZ.content080);

    public static final ComposableLambda settingsContent081 =
            ComposableLambdaKt.composableLambdaInstance(
                    1826970154, false, SettingsSlotsG0.INSTANCE);

    public static final ComposableLambda settingsContent082 =
            ComposableLambdaKt.composableLambdaInstance(
                    1845396907, false, SettingsSlotsH0.INSTANCE);

    public static final ComposableLambda settingsContent083 =
            ComposableLambdaKt.composableLambdaInstance(
                    1614477735, false, SettingsSlotsZ.content083);

    public static final ComposableLambda settingsContent084 =
            ComposableLambdaKt.composableLambdaInstance(
                    1688184747, false, SettingsSlotsI0.INSTANCE);

    public static final ComposableLambda settingsContent085 =
            ComposableLambdaKt.composableLambdaInstance(
                    1706611500, false, SettingsSlotsJ0.INSTANCE);

    public static final ComposableLambda settingsContent086 =
            ComposableLambdaKt.composableLambdaInstance(
                    -817060513, false, SettingsSlotsZ.content086);

    public static final ComposableLambda settingsContent087 =
            ComposableLambdaKt.composableLambdaInstance(
                    -612886053, false, SettingsSlotsK0.INSTANCE);

    public static final ComposableLambda settingsContent088 =
            ComposableLambdaKt.composableLambdaInstance(
                    849971044, false, SettingsSlotsZ.content088);

    public static final ComposableLambda settingsContent089 =
            ComposableLambdaKt.composableLambdaInstance(
                    1347309185, false, SettingsSlotsZ.content089);

    public static final ComposableLambda settingsContent090 =
            ComposableLambdaKt.composableLambdaInstance(
                    1750583458, false, SettingsSlotsB.content090);

    public static final ComposableLambda settingsContent091 =
            ComposableLambdaKt.composableLambdaInstance(
                    697099534, false, SettingsSlotsZ.content091);

    public static final ComposableLambda settingsContent092 =
            ComposableLambdaKt.composableLambdaInstance(
                    -1144181679, false, SettingsSlotsZ.content092);

    public static final ComposableLambda settingsContent093 =
            ComposableLambdaKt.composableLambdaInstance(
                    -326286318, false, SettingsSlotsL0.INSTANCE);

    public static final ComposableLambda settingsContent094 =
            ComposableLambdaKt.composableLambdaInstance(
                    557339568, false, SettingsSlotsB.content094);

    public static final ComposableLambda settingsContent095 =
            ComposableLambdaKt.composableLambdaInstance(
                    2132815557, false, SettingsSpacerItem.INSTANCE);

    public static final ComposableLambda settingsContent096 =
            ComposableLambdaKt.composableLambdaInstance(
                    -1814421088, false, SettingsSlotsN0.INSTANCE);

    /**
     * Last entry. A new block is added as another static final field with its own key and the same
     * untracked flag; it is initialized after every field above it.
     */
    public static final ComposableLambda settingsContent097 =
            ComposableLambdaKt.composableLambdaInstance(
                    -1142522910, false, SettingsSlotsB.content097);
}
