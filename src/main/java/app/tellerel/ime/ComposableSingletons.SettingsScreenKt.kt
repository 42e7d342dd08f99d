/*
 * Builds 129 composable content functions once and keeps them as fields of one Kotlin object, so
 * callers get the same function instance on every composition instead of a fresh lambda. Each
 * field passes an integer key, the tracked flag false and a block's INSTANCE to
 * composableLambdaInstance, then casts the wrapper to the function type its call site needs. Of
 * the 129, 96 take a RowScope receiver, 3 a ColumnScope, 1 a LazyItemScope, and 29 take only the
 * Composer and the Int. All fields are built together, in declaration order, the first time the
 * object is accessed, and none is reassigned afterwards.
 */
package app.tellerel.ime

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

/**
 * Composable lambdas of the settings screen, each created once with a fixed key and reused.
 */
@Suppress("UNCHECKED_CAST")
internal object `ComposableSingletons$SettingsScreenKt` {
    /**
     * Kotlin runs these initializers in order during the object's class initialization, so this
     * call runs first. If any of the 129 calls throws, the JVM raises ExceptionInInitializerError,
     * and every later access to the object then fails with NoClassDefFoundError, not just access
     * to the field that failed.
     */
    internal val lambda_1: Function2<Composer, Int, Unit> = composableLambdaInstance(535315902, false, `ComposableSingletons$SettingsScreenKt$1`.INSTANCE) as Function2<Composer, Int, Unit>
    /**
     * Field numbers do not follow the block class suffixes. lambda_2 wraps $42, while $2 sits at
     * lambda_10 and $3 at lambda_100. Find a block by searching for its class name rather than
     * working it out from the field number. Each suffix from 1 to 129 appears exactly once in this
     * object, so no two fields share a block.
     */
    internal val lambda_2: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1927337847, false, `ComposableSingletons$SettingsScreenKt$42`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    /**
     * A RowScope receiver means the value fits a parameter typed RowScope.() -> Unit, such as the
     * content of a Row. It is invoked as lambda_3(rowScope, composer, changed), and the scope
     * gives the block row-only modifiers such as weight.
     */
    internal val lambda_3: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-740000690, false, `ComposableSingletons$SettingsScreenKt$53`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    /**
     * When lambda_4 is invoked, the wrapper starts a restart group under key -1803095689, passes
     * the scope, the Composer and the changed flags on to block $64, and then ends the group. That
     * group is what lets the runtime rerun just this content when state it read changes.
     */
    internal val lambda_4: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1803095689, false, `ComposableSingletons$SettingsScreenKt$64`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    /**
     * A key such as 1744848944 identifies this content's group in the composition. Keep each key
     * unchanged when editing: a different key makes the composer treat the content as a new group
     * and drop any state remembered inside it.
     */
    internal val lambda_5: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1744848944, false, `ComposableSingletons$SettingsScreenKt$75`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    /**
     * With no receiver, the value matches a composable () -> Unit parameter. Its full function
     * type carries only the Composer and the Int changed flags, so it is invoked as
     * lambda_6(composer, changed).
     */
    internal val lambda_6: Function2<Composer, Int, Unit> = composableLambdaInstance(-1514923495, false, `ComposableSingletons$SettingsScreenKt$86`.INSTANCE) as Function2<Composer, Int, Unit>
    /**
     * The Int is the changed bitmask of the composable calling convention. Its bits tell the block
     * which inputs are already known to be unchanged so it can skip work. A value of 0 means
     * nothing is known, so the block has to compare its inputs itself.
     */
    internal val lambda_7: Function2<Composer, Int, Unit> = composableLambdaInstance(-101195952, false, `ComposableSingletons$SettingsScreenKt$97`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_8: Function2<Composer, Int, Unit> = composableLambdaInstance(-509219567, false, `ComposableSingletons$SettingsScreenKt$108`.INSTANCE) as Function2<Composer, Int, Unit>
    /**
     * The false argument turns off read tracking in the wrapper. It does not record which
     * recompose scopes invoked it, so replacing its block through update would not by itself make
     * those scopes recompose. Every field in this object passes false.
     */
    internal val lambda_9: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-981815725, false, `ComposableSingletons$SettingsScreenKt$119`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    /**
     * lambda_10 wraps $2 under key -283741099. Because this field returns the same object on every
     * read, a composable that compares the lambda with the value from the previous composition
     * sees no change, which allows it to skip when its other inputs are stable too.
     */
    internal val lambda_10: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-283741099, false, `ComposableSingletons$SettingsScreenKt$2`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_11: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(782222013, false, `ComposableSingletons$SettingsScreenKt$13`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_12: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-2113791681, false, `ComposableSingletons$SettingsScreenKt$24`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    /**
     * Each field is a val holding one wrapper for as long as the object is loaded, so reading
     * lambda_13 twice gives the identical reference. Content that must differ from call to call
     * cannot be expressed by reusing a field here.
     */
    internal val lambda_13: Function2<Composer, Int, Unit> = composableLambdaInstance(157548036, false, `ComposableSingletons$SettingsScreenKt$35`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_14: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(2084331508, false, `ComposableSingletons$SettingsScreenKt$36`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_15: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-2140987914, false, `ComposableSingletons$SettingsScreenKt$37`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    /**
     * internal makes these fields visible everywhere in the module and hidden from other modules.
     * Renaming, reordering or retyping one therefore only affects callers inside this module.
     */
    internal val lambda_16: Function2<Composer, Int, Unit> = composableLambdaInstance(-1226906245, false, `ComposableSingletons$SettingsScreenKt$38`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_17: Function2<Composer, Int, Unit> = composableLambdaInstance(1374098580, false, `ComposableSingletons$SettingsScreenKt$39`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_18: Function2<Composer, Int, Unit> = composableLambdaInstance(-449233909, false, `ComposableSingletons$SettingsScreenKt$40`.INSTANCE) as Function2<Composer, Int, Unit>
    /**
     * lambda_16 through lambda_21 form the longest run of fields without a receiver. A value of
     * this shape cannot be passed where RowScope.() -> Unit content is expected, so moving content
     * into a row slot needs a field declared with the RowScope type.
     */
    internal val lambda_19: Function2<Composer, Int, Unit> = composableLambdaInstance(1450299613, false, `ComposableSingletons$SettingsScreenKt$41`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_20: Function2<Composer, Int, Unit> = composableLambdaInstance(537800761, false, `ComposableSingletons$SettingsScreenKt$43`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_21: Function2<Composer, Int, Unit> = composableLambdaInstance(1900888797, false, `ComposableSingletons$SettingsScreenKt$44`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_22: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1056192845, false, `ComposableSingletons$SettingsScreenKt$45`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_23: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-2066350404, false, `ComposableSingletons$SettingsScreenKt$46`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_24: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(266700570, false, `ComposableSingletons$SettingsScreenKt$47`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_25: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1263955651, false, `ComposableSingletons$SettingsScreenKt$48`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_26: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-545297029, false, `ComposableSingletons$SettingsScreenKt$49`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    /**
     * Keys are plain Int values and may be negative, as -627365387 is here. Only equality between
     * a key and the one recorded at the same position matters to the composer, so a key's sign or
     * size says nothing about order or grouping.
     */
    internal val lambda_27: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-627365387, false, `ComposableSingletons$SettingsScreenKt$50`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_28: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(14369911, false, `ComposableSingletons$SettingsScreenKt$51`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_29: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(45137267, false, `ComposableSingletons$SettingsScreenKt$52`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_30: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1781895886, false, `ComposableSingletons$SettingsScreenKt$54`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_31: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1302059581, false, `ComposableSingletons$SettingsScreenKt$55`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_32: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-173476364, false, `ComposableSingletons$SettingsScreenKt$56`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_33: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1997131371, false, `ComposableSingletons$SettingsScreenKt$57`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_34: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1789057111, false, `ComposableSingletons$SettingsScreenKt$58`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    /**
     * lambda_35 and lambda_36 sit among RowScope fields but take no receiver. Check a field's
     * declared type before reusing it for a neighbouring slot, because the cast passes regardless
     * of which slot the content was meant for.
     */
    internal val lambda_35: Function2<Composer, Int, Unit> = composableLambdaInstance(668985924, false, `ComposableSingletons$SettingsScreenKt$59`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_36: Function2<Composer, Int, Unit> = composableLambdaInstance(-516453805, false, `ComposableSingletons$SettingsScreenKt$60`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_37: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1225864965, false, `ComposableSingletons$SettingsScreenKt$61`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_38: Function2<Composer, Int, Unit> = composableLambdaInstance(-1795055724, false, `ComposableSingletons$SettingsScreenKt$62`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_39: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1467707881, false, `ComposableSingletons$SettingsScreenKt$63`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_40: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1227067424, false, `ComposableSingletons$SettingsScreenKt$65`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_41: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1053593627, false, `ComposableSingletons$SettingsScreenKt$66`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_42: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1702186397, false, `ComposableSingletons$SettingsScreenKt$67`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_43: Function2<Composer, Int, Unit> = composableLambdaInstance(685437922, false, `ComposableSingletons$SettingsScreenKt$68`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_44: Function2<Composer, Int, Unit> = composableLambdaInstance(1144683965, false, `ComposableSingletons$SettingsScreenKt$69`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_45: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1569114076, false, `ComposableSingletons$SettingsScreenKt$70`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_46: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-2077260450, false, `ComposableSingletons$SettingsScreenKt$71`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_47: Function2<Composer, Int, Unit> = composableLambdaInstance(1200958371, false, `ComposableSingletons$SettingsScreenKt$72`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_48: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1856215487, false, `ComposableSingletons$SettingsScreenKt$73`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_49: Function2<Composer, Int, Unit> = composableLambdaInstance(-1206454568, false, `ComposableSingletons$SettingsScreenKt$74`.INSTANCE) as Function2<Composer, Int, Unit>
    /**
     * Suffix $75 belongs to lambda_5 and $76 to this field, so consecutive suffixes can be far
     * apart in the object. From here the run $76 to $85 continues in order down to lambda_59.
     */
    internal val lambda_50: Function2<Composer, Int, Unit> = composableLambdaInstance(2101930039, false, `ComposableSingletons$SettingsScreenKt$76`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_51: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-64544814, false, `ComposableSingletons$SettingsScreenKt$77`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_52: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(423502292, false, `ComposableSingletons$SettingsScreenKt$78`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_53: Function2<Composer, Int, Unit> = composableLambdaInstance(-2038721703, false, `ComposableSingletons$SettingsScreenKt$79`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_54: Function2<Composer, Int, Unit> = composableLambdaInstance(436243178, false, `ComposableSingletons$SettingsScreenKt$80`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_55: Function2<Composer, Int, Unit> = composableLambdaInstance(-1875089714, false, `ComposableSingletons$SettingsScreenKt$81`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_56: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(560156710, false, `ComposableSingletons$SettingsScreenKt$82`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_57: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(116259405, false, `ComposableSingletons$SettingsScreenKt$83`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_58: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1720811115, false, `ComposableSingletons$SettingsScreenKt$84`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_59: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(613454050, false, `ComposableSingletons$SettingsScreenKt$85`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    /**
     * $87 through $96 run from lambda_60 to lambda_69 in order, and $86 sits far above at
     * lambda_6. The fields in this stretch are RowScope content except lambda_68.
     */
    internal val lambda_60: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1942101501, false, `ComposableSingletons$SettingsScreenKt$87`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_61: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1219021394, false, `ComposableSingletons$SettingsScreenKt$88`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_62: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(605621122, false, `ComposableSingletons$SettingsScreenKt$89`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_63: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-809112725, false, `ComposableSingletons$SettingsScreenKt$90`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_64: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-523976822, false, `ComposableSingletons$SettingsScreenKt$91`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_65: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-707401331, false, `ComposableSingletons$SettingsScreenKt$92`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_66: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-470322441, false, `ComposableSingletons$SettingsScreenKt$93`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_67: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-181503051, false, `ComposableSingletons$SettingsScreenKt$94`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    /**
     * This is the only field with a LazyItemScope receiver. It fits an item slot of a lazy list,
     * whose content is typed LazyItemScope.() -> Unit, and is invoked as lambda_68(itemScope,
     * composer, changed). The wrapper opens its group under key 1300376923 before running block
     * $95.
     */
    internal val lambda_68: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(1300376923, false, `ComposableSingletons$SettingsScreenKt$95`.INSTANCE) as Function3<LazyItemScope, Composer, Int, Unit>
    internal val lambda_69: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(808375127, false, `ComposableSingletons$SettingsScreenKt$96`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_70: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(646622052, false, `ComposableSingletons$SettingsScreenKt$98`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_71: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1439220763, false, `ComposableSingletons$SettingsScreenKt$99`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    /**
     * lambda_72 and lambda_73 take no receiver and sit between RowScope fields. Their blocks $100
     * and $101 continue the run that began with $98 at lambda_70.
     */
    internal val lambda_72: Function2<Composer, Int, Unit> = composableLambdaInstance(-410752932, false, `ComposableSingletons$SettingsScreenKt$100`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_73: Function2<Composer, Int, Unit> = composableLambdaInstance(-1877377306, false, `ComposableSingletons$SettingsScreenKt$101`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_74: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(597790888, false, `ComposableSingletons$SettingsScreenKt$102`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_75: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1412716112, false, `ComposableSingletons$SettingsScreenKt$103`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_76: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1563090187, false, `ComposableSingletons$SettingsScreenKt$104`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_77: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(787913723, false, `ComposableSingletons$SettingsScreenKt$105`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_78: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(920376714, false, `ComposableSingletons$SettingsScreenKt$106`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_79: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-578628095, false, `ComposableSingletons$SettingsScreenKt$107`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    /**
     * $109 through $118 run from lambda_80 to lambda_89 in order, while $108 sits at lambda_8.
     * Searching for a class name is quicker than following the numbering.
     */
    internal val lambda_80: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-172793523, false, `ComposableSingletons$SettingsScreenKt$109`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_81: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-570577653, false, `ComposableSingletons$SettingsScreenKt$110`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_82: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(837572148, false, `ComposableSingletons$SettingsScreenKt$111`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_83: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1203102957, false, `ComposableSingletons$SettingsScreenKt$112`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_84: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1529605216, false, `ComposableSingletons$SettingsScreenKt$113`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_85: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(772783315, false, `ComposableSingletons$SettingsScreenKt$114`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_86: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-164383471, false, `ComposableSingletons$SettingsScreenKt$115`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_87: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(524496974, false, `ComposableSingletons$SettingsScreenKt$116`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_88: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-399880009, false, `ComposableSingletons$SettingsScreenKt$117`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_89: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1870972553, false, `ComposableSingletons$SettingsScreenKt$118`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    /**
     * $120 through $129 occupy lambda_90 to lambda_99, and $119 sits at lambda_9. That places the
     * last suffix, $129, at lambda_99 rather than at the end of the object.
     */
    internal val lambda_90: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1139022944, false, `ComposableSingletons$SettingsScreenKt$120`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_91: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1026791818, false, `ComposableSingletons$SettingsScreenKt$121`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_92: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1420948257, false, `ComposableSingletons$SettingsScreenKt$122`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_93: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(267579339, false, `ComposableSingletons$SettingsScreenKt$123`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_94: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1349861111, false, `ComposableSingletons$SettingsScreenKt$124`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_95: Function2<Composer, Int, Unit> = composableLambdaInstance(-1415139420, false, `ComposableSingletons$SettingsScreenKt$125`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_96: Function2<Composer, Int, Unit> = composableLambdaInstance(-2064155415, false, `ComposableSingletons$SettingsScreenKt$126`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_97: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-2038454526, false, `ComposableSingletons$SettingsScreenKt$127`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_98: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1354781303, false, `ComposableSingletons$SettingsScreenKt$128`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_99: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-2084367389, false, `ComposableSingletons$SettingsScreenKt$129`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    /**
     * $3 through $12 sit in order at lambda_100 through lambda_109. For example, a search for $5
     * lands on lambda_102 and $10 on lambda_107.
     */
    internal val lambda_100: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1739120858, false, `ComposableSingletons$SettingsScreenKt$3`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_101: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1677944658, false, `ComposableSingletons$SettingsScreenKt$4`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_102: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1941862512, false, `ComposableSingletons$SettingsScreenKt$5`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    /**
     * This is the first of the three ColumnScope fields, the others being lambda_106 and
     * lambda_107. They fit content typed ColumnScope.() -> Unit, where column-only modifiers such
     * as weight and horizontal alignment are available to the block.
     */
    internal val lambda_103: Function3<ColumnScope, Composer, Int, Unit> = composableLambdaInstance(-927230422, false, `ComposableSingletons$SettingsScreenKt$6`.INSTANCE) as Function3<ColumnScope, Composer, Int, Unit>
    internal val lambda_104: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(175147018, false, `ComposableSingletons$SettingsScreenKt$7`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_105: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-157496120, false, `ComposableSingletons$SettingsScreenKt$8`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    /**
     * lambda_106 and lambda_107 are both ColumnScope content, and their keys -898563567 and
     * -1041786982 differ, so the composer keeps separate groups and separate remembered state for
     * each even when both are used under the same parent.
     */
    internal val lambda_106: Function3<ColumnScope, Composer, Int, Unit> = composableLambdaInstance(-898563567, false, `ComposableSingletons$SettingsScreenKt$9`.INSTANCE) as Function3<ColumnScope, Composer, Int, Unit>
    internal val lambda_107: Function3<ColumnScope, Composer, Int, Unit> = composableLambdaInstance(-1041786982, false, `ComposableSingletons$SettingsScreenKt$10`.INSTANCE) as Function3<ColumnScope, Composer, Int, Unit>
    /**
     * This field takes no receiver and is the only such field among lambda_100 to lambda_122,
     * which are otherwise RowScope or ColumnScope content.
     */
    internal val lambda_108: Function2<Composer, Int, Unit> = composableLambdaInstance(1417055730, false, `ComposableSingletons$SettingsScreenKt$11`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_109: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1272526759, false, `ComposableSingletons$SettingsScreenKt$12`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    /**
     * $14 through $23 run from lambda_110 to lambda_119, while $13 sits much earlier at lambda_11.
     */
    internal val lambda_110: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(208819217, false, `ComposableSingletons$SettingsScreenKt$14`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_111: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-518297164, false, `ComposableSingletons$SettingsScreenKt$15`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_112: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(2054667446, false, `ComposableSingletons$SettingsScreenKt$16`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_113: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(192881716, false, `ComposableSingletons$SettingsScreenKt$17`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_114: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(2140984651, false, `ComposableSingletons$SettingsScreenKt$18`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_115: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(516718695, false, `ComposableSingletons$SettingsScreenKt$19`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_116: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-2136986225, false, `ComposableSingletons$SettingsScreenKt$20`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_117: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-340194696, false, `ComposableSingletons$SettingsScreenKt$21`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_118: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(184611415, false, `ComposableSingletons$SettingsScreenKt$22`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_119: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-89248059, false, `ComposableSingletons$SettingsScreenKt$23`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    /**
     * $25 through $34 finish at lambda_120 through lambda_129, with $24 at lambda_12. Together
     * with the earlier runs, this accounts for every suffix from 1 to 129.
     */
    internal val lambda_120: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-595595688, false, `ComposableSingletons$SettingsScreenKt$25`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_121: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1753136139, false, `ComposableSingletons$SettingsScreenKt$26`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_122: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(461247479, false, `ComposableSingletons$SettingsScreenKt$27`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    /**
     * lambda_123 is a no-receiver field inside the final stretch of RowScope content. Like the
     * others, it is invoked with only a Composer and the changed flags.
     */
    internal val lambda_123: Function2<Composer, Int, Unit> = composableLambdaInstance(1038190716, false, `ComposableSingletons$SettingsScreenKt$28`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_124: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1403404539, false, `ComposableSingletons$SettingsScreenKt$29`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_125: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(754572462, false, `ComposableSingletons$SettingsScreenKt$30`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_126: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-902220154, false, `ComposableSingletons$SettingsScreenKt$31`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_127: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1474635897, false, `ComposableSingletons$SettingsScreenKt$32`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_128: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-643024468, false, `ComposableSingletons$SettingsScreenKt$33`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    /**
     * This is the last initializer. When it returns, all 129 fields are set and class
     * initialization is complete, so later reads of any field involve no further work. A field
     * added after this line is built last, on the same first access.
     */
    internal val lambda_129: Function2<Composer, Int, Unit> = composableLambdaInstance(1383589416, false, `ComposableSingletons$SettingsScreenKt$34`.INSTANCE) as Function2<Composer, Int, Unit>
}
