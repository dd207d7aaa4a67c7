/*
 * Holds shared composable lambda instances, one per static field, each built once from a Function2
 * body with a fixed group key. Callers that pass these same objects on every composition hand
 * Compose an unchanged lambda instead of a new one. The class is abstract and has only static
 * fields, so it is used purely as a holder and is never instantiated.
 */
package app.ui.remotefiles;

import androidx.compose.runtime.internal.ComposableLambda;
import androidx.compose.runtime.internal.ComposableLambdaKt;

public abstract class ComposableSingletons {
   /**
    * The integer is the key Compose uses for the lambda's group, and false creates the lambda
    * untracked. The back and devices icon bodies pass the same key to their trace markers.
    */
   public static final ComposableLambda contentLambda1 = ComposableLambdaKt.composableLambdaInstance(-1244389184, false, LambdaContent.LAMBDA_1);
   public static final ComposableLambda contentLambda2 = ComposableLambdaKt.composableLambdaInstance(-25006741, false, LambdaContent.LAMBDA_2);
   public static final ComposableLambda contentLambda3 = ComposableLambdaKt.composableLambdaInstance(-279038974, false, LambdaContent.LAMBDA_3);
   public static final ComposableLambda contentLambda4 = ComposableLambdaKt.composableLambdaInstance(873943227, false, Lambda4Content.INSTANCE);
   public static final ComposableLambda contentLambda5 = ComposableLambdaKt.composableLambdaInstance(-705817000, false, Lambda5Content.INSTANCE);
   public static final ComposableLambda contentLambda6 = ComposableLambdaKt.composableLambdaInstance(-1095253611, false, LambdaContent.LAMBDA_6);
   public static final ComposableLambda contentLambda7 = ComposableLambdaKt.composableLambdaInstance(-994547547, false, Lambda7Content.INSTANCE);
   public static final ComposableLambda contentLambda8 = ComposableLambdaKt.composableLambdaInstance(-1130574844, false, Lambda8Content.INSTANCE);
   public static final ComposableLambda contentLambda9 = ComposableLambdaKt.composableLambdaInstance(-563840343, false, Lambda9Content.INSTANCE);
   public static final ComposableLambda contentLambda10 = ComposableLambdaKt.composableLambdaInstance(-2097275099, false, LambdaContent.LAMBDA_10);
   public static final ComposableLambda contentLambda11 = ComposableLambdaKt.composableLambdaInstance(-1087222930, false, LambdaContent.LAMBDA_11);
   public static final ComposableLambda contentLambda12 = ComposableLambdaKt.composableLambdaInstance(1977027597, false, Lambda12Content.INSTANCE);
   public static final ComposableLambda contentLambda13 = ComposableLambdaKt.composableLambdaInstance(1499064398, false, Lambda13Content.INSTANCE);
   public static final ComposableLambda contentLambda14 = ComposableLambdaKt.composableLambdaInstance(1308514639, false, Lambda14Content.INSTANCE);
   public static final ComposableLambda contentLambda15 = ComposableLambdaKt.composableLambdaInstance(-513076130, false, Lambda15Content.INSTANCE);
   public static final ComposableLambda contentLambda16 = ComposableLambdaKt.composableLambdaInstance(1366781014, false, LambdaContentSet.LAMBDA_16);
   public static final ComposableLambda contentLambda17 = ComposableLambdaKt.composableLambdaInstance(-592647181, false, Lambda17Content.INSTANCE);
   public static final ComposableLambda contentLambda18 = ComposableLambdaKt.composableLambdaInstance(1667962559, false, LambdaContentSet.LAMBDA_18);
   public static final ComposableLambda contentLambda19 = ComposableLambdaKt.composableLambdaInstance(-146857188, false, Lambda19Content.INSTANCE);
   public static final ComposableLambda contentLambda20 = ComposableLambdaKt.composableLambdaInstance(-418114533, false, LambdaContentSet.LAMBDA_20);
   public static final ComposableLambda contentLambda21 = ComposableLambdaKt.composableLambdaInstance(2029548408, false, Lambda21Content.INSTANCE);
   /**
    * The key 1413414066 matches the trace key inside BackIconContent, and the next field's key
    * matches the one in DevicesIconContent, which ties each group to its body.
    */
   public static final ComposableLambda backIconLambda = ComposableLambdaKt.composableLambdaInstance(1413414066, false, BackIconContent.INSTANCE);
   public static final ComposableLambda devicesIconLambda = ComposableLambdaKt.composableLambdaInstance(-1815931626, false, DevicesIconContent.INSTANCE);
}
