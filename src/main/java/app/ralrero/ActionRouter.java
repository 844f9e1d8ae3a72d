/*
 * Routes a UI action to the ZipLine handler that serves its command and returns that handler's
 * JsonData. routeAction takes the command name from "actionsData.cmd" in the action's result data,
 * or from the action itself when that is absent or empty. It adds the API actions file name to the
 * data, then tests the name against a fixed sequence of command names through ApiActionLoader's
 * shared post client. The if/else chain stops at the first match, so the order of tests decides
 * which handler runs if more than one name could match. Every branch builds a new card controller,
 * RalreRo payment object, token manager, sync action or pump activator, so no handler object is
 * reused between calls.
 */
package app.ralrero;

import app.api.ApiActionLoader;

import com.quaridor.ccmd.ui.ActionDispatcher;

import app.action2.JsonData;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import app.zipline.StorePumpActivator;
import app.zipline.ZipLineCardController;
import app.zipline.RalreRo;
import app.zipline.ZipLineSyncAction;
import app.zipline.ZipLineTokenManager;

public abstract class ActionRouter {
   /**
    * Single shared router; callers reach routeAction through ActionRouter.INSTANCE, and the null
    * marker only selects the public constructor.
    */
   public static final Companion INSTANCE = new Companion((DefaultConstructorMarker)null);

   public static final class Companion {
      private Companion() {
      }

      /**
       * The action must be non-null, and its result data is dereferenced without a null check, so
       * getResultData must return an object. Example: data whose actionsData.cmd is
       * "ZipLineGetUserToken" goes to ZipLineTokenManager.requestUserToken whatever getCmd
       * returns, while data with no cmd falls back to getCmd.
       */
      public final JsonData routeAction(ActionDispatcher action) {
         Intrinsics.checkNotNullParameter((Object)action, "action");
         JsonData actionData = action.getResultData();
         String cmdName = actionData.getPathString("actionsData.cmd");
         // The {"X":{...}} form has no cmd in its data: its command is the action's own.
         if (cmdName == null || cmdName.length() == 0) cmdName = action.getCmd();
         // Written before dispatch, so the data object returned by the unknown-command branch also
         // carries this key.
         actionData.putString("apiActionsFileName", "ZipLineApiActions.json");
         // The post client's matches method decides whether the command name fits each listed
         // name; the router itself compares no strings.
         ApiActionLoader.PostClientImpl manifest = ApiActionLoader.postClient;
         // If neither the data nor the action yields a command, this throws NullPointerException
         // before any matching; an empty name from getCmd passes the check and runs through the
         // whole chain.
         Intrinsics.checkNotNull(cmdName);
         JsonData result;
         if (manifest.matches(cmdName, "ZIPLINEACHGETENROLLUSERHTML")) {
            result = (new ZipLineCardController()).enrollZipline(action);
         } else {
            Intrinsics.checkNotNull(cmdName);
            if (manifest.matches(cmdName, "ZIPLINEACHGETRESETPINHTML")) {
               result = (new ZipLineCardController()).resetPin(action);
            } else {
               Intrinsics.checkNotNull(cmdName);
               ZipLineCardController cardController;
               // addPayment is the only branch whose handler receives the data object itself
               // instead of the action.
               if (manifest.matches(cmdName, "addPayment")) {
                  cardController = new ZipLineCardController();
                  Intrinsics.checkNotNull(actionData);
                  result = cardController.passThrough(actionData);
               } else {
                  Intrinsics.checkNotNull(cmdName);
                  if (manifest.matches(cmdName, "ZipLineACHValidateCard")) {
                     result = (new ZipLineCardController()).validateCard(action);
                  } else {
                     Intrinsics.checkNotNull(cmdName);
                     // ZipLineACHReplaceCard and the following MWSREPLACEZIPLINECARD are separate
                     // commands on the same controller, calling replaceCard and replaceZiplineCard
                     // respectively.
                     if (manifest.matches(cmdName, "ZipLineACHReplaceCard")) {
                        result = (new ZipLineCardController()).replaceCard(action);
                     } else {
                        Intrinsics.checkNotNull(cmdName);
                        if (manifest.matches(cmdName, "MWSREPLACEZIPLINECARD")) {
                           result = (new ZipLineCardController()).replaceZiplineCard(action);
                        } else {
                           Intrinsics.checkNotNull(cmdName);
                           RalreRo payment;
                           // Indoor and outdoor pre-authorization start different flows, each on
                           // its own RalreRo instance.
                           if (manifest.matches(cmdName, "ZipLinePreAuthIndoorPay")) {
                              payment = new RalreRo();
                              result = payment.startIndoorPay(action);
                           } else {
                              Intrinsics.checkNotNull(cmdName);
                              if (manifest.matches(cmdName, "ZipLinePreAuthOutdoorPay")) {
                                 payment = new RalreRo();
                                 result = payment.startOutdoorPay(action);
                              } else {
                                 Intrinsics.checkNotNull(cmdName);
                                 // ZipLineAuthOutdoorPay continues an outdoor payment through
                                 // resumeOutdoorPay on a new RalreRo, not on the object that
                                 // started the payment.
                                 if (manifest.matches(cmdName, "ZipLineAuthOutdoorPay")) {
                                    payment = new RalreRo();
                                    result = payment.resumeOutdoorPay(action);
                                 } else {
                                    Intrinsics.checkNotNull(cmdName);
                                    ZipLineTokenManager tokenManager;
                                    if (manifest.matches(cmdName, "ZipLineGetPaymentAuthToken")) {
                                       tokenManager = new ZipLineTokenManager();
                                       result = tokenManager.requestPaymentAuthToken(action);
                                    } else {
                                       Intrinsics.checkNotNull(cmdName);
                                       if (manifest.matches(cmdName, "ZipLineGetUserToken")) {
                                          tokenManager = new ZipLineTokenManager();
                                          result = tokenManager.requestUserToken(action);
                                       } else {
                                          Intrinsics.checkNotNull(cmdName);
                                          if (manifest.matches(cmdName, "ZipLineGetTransactionToken")) {
                                             tokenManager = new ZipLineTokenManager();
                                             result = tokenManager.requestTransactionToken(action);
                                          } else {
                                             Intrinsics.checkNotNull(cmdName);
                                             ZipLineSyncAction syncAction;
                                             // ZipLineGetStores and GETLOCATIONSWITHZIPLINE share
                                             // ZipLineSyncAction but enter it through
                                             // executeRequest and executeSync respectively.
                                             if (manifest.matches(cmdName, "ZipLineGetStores")) {
                                                syncAction = new ZipLineSyncAction();
                                                result = syncAction.executeRequest(action);
                                             } else {
                                                Intrinsics.checkNotNull(cmdName);
                                                if (manifest.matches(cmdName, "GETLOCATIONSWITHZIPLINE")) {
                                                   syncAction = new ZipLineSyncAction();
                                                   result = syncAction.executeSync(action);
                                                } else {
                                                   Intrinsics.checkNotNull(cmdName);
                                                   StorePumpActivator pumpActivator;
                                                   if (manifest.matches(cmdName, "ZipLineActivateStorePump")) {
                                                      pumpActivator = new StorePumpActivator();
                                                      result = pumpActivator.activateStorePump(action);
                                                   } else {
                                                      Intrinsics.checkNotNull(cmdName);
                                                      // ZipLineCancelTransaction cancels the outdoor flow,
                                                      // while ZipLineStopPolling further down cancels the
                                                      // indoor flow.
                                                      if (manifest.matches(cmdName, "ZipLineCancelTransaction")) {
                                                         payment = new RalreRo();
                                                         result = payment.cancelOutdoorPay(action);
                                                      } else {
                                                         Intrinsics.checkNotNull(cmdName);
                                                         // The indoor result command is tested ahead of the
                                                         // general ZipLineGetTransactionResult and goes to
                                                         // pollIndoorResult instead of
                                                         // requestTransactionResult.
                                                         if (manifest.matches(cmdName, "ZipLineGetTransactionResultIndoorPay")) {
                                                            payment = new RalreRo();
                                                            result = payment.pollIndoorResult(action);
                                                         } else {
                                                            Intrinsics.checkNotNull(cmdName);
                                                            if (manifest.matches(cmdName, "ZipLineGetTransactionResult")) {
                                                               payment = new RalreRo();
                                                               result = payment.requestTransactionResult(action);
                                                            } else {
                                                               Intrinsics.checkNotNull(cmdName);
                                                               if (manifest.matches(cmdName, "ZipLineStopPolling")) {
                                                                  payment = new RalreRo();
                                                                  result = payment.cancelIndoorPay(action);
                                                               } else {
                                                                  // Unknown command: hand back the action's own data.
                                                                  Intrinsics.checkNotNull(actionData);
                                                                  result = actionData;
                                                               }
                                                            }
                                                         }
                                                      }
                                                   }
                                                }
                                             }
                                          }
                                       }
                                    }
                                 }
                              }
                           }
                        }
                     }
                  }
               }
            }
         }

         // Whatever the selected handler returned is passed on unchanged.
         return result;
      }

      /**
       * INSTANCE is created through this constructor; the marker argument is ignored.
       */
      public Companion(DefaultConstructorMarker constructorMarker) {
         this();
      }
   }
}
