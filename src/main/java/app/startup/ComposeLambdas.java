/*
 * Holds seventeen reusable composable lambdas as static fields. Each is built once, when the class
 * is first used, by wrapping a body read from another class under a fixed integer key.
 * ButtonContent reads lambda01 and lambda02 as its button labels. The false argument creates each
 * instance untracked, so it records no invalidation scopes for recomposition.
 */
package app.startup;

import androidx.compose.runtime.internal.ComposableLambda;
import androidx.compose.runtime.internal.ComposableLambdaKt;

public abstract class ComposeLambdas {

	/**
	 * The integer is the group key Compose uses for this lambda. Fields are initialised in
	 * declaration order, so each body field must already be readable when this class loads.
	 */
	public static final ComposableLambda lambda01 = ComposableLambdaKt.composableLambdaInstance(-572242426, false, BindingException.lambda01Body);
	public static final ComposableLambda lambda02 = ComposableLambdaKt.composableLambdaInstance(-747364728, false, BindingException.lambda02Body);
	public static final ComposableLambda lambda03 = ComposableLambdaKt.composableLambdaInstance(739526733, false, AttemptState.lambda03Body);
	public static final ComposableLambda lambda04 = ComposableLambdaKt.composableLambdaInstance(-1418455517, false, BindingException.lambda04Body);
	public static final ComposableLambda lambda05 = ComposableLambdaKt.composableLambdaInstance(-1495518066, false, AttemptState.lambda05Body);
	/**
	 * lambda06 is the only entry whose body comes from Alignment2; lambda16 and lambda17 are the
	 * only ones taking theirs from AutoReply.
	 */
	public static final ComposableLambda lambda06 = ComposableLambdaKt.composableLambdaInstance(-123581844, false, Alignment2.lambda06Body);
	public static final ComposableLambda lambda07 = ComposableLambdaKt.composableLambdaInstance(1793846397, false, BindingException.lambda07Body);
	public static final ComposableLambda lambda08 = ComposableLambdaKt.composableLambdaInstance(-1723381616, false, BindingException.lambda08Body);
	public static final ComposableLambda lambda09 = ComposableLambdaKt.composableLambdaInstance(834954500, false, BindingException.lambda09Body);
	public static final ComposableLambda lambda10 = ComposableLambdaKt.composableLambdaInstance(405296194, false, BindingException.lambda10Body);
	public static final ComposableLambda lambda11 = ComposableLambdaKt.composableLambdaInstance(530451933, false, AttemptState.lambda11Body);
	public static final ComposableLambda lambda12 = ComposableLambdaKt.composableLambdaInstance(-1029518009, false, BindingException.lambda12Body);
	public static final ComposableLambda lambda13 = ComposableLambdaKt.composableLambdaInstance(315622780, false, AttemptState.lambda13Body);
	public static final ComposableLambda lambda14 = ComposableLambdaKt.composableLambdaInstance(-1707366004, false, BindingException.lambda14Body);
	public static final ComposableLambda lambda15 = ComposableLambdaKt.composableLambdaInstance(-1671171208, false, BindingException.lambda15Body);
	public static final ComposableLambda lambda16 = ComposableLambdaKt.composableLambdaInstance(-1889019397, false, AutoReply.lambda16Body);
	public static final ComposableLambda lambda17 = ComposableLambdaKt.composableLambdaInstance(1368937498, false, AutoReply.lambda17Body);
}
