/*
 * Runs data-manipulation actions over the shared DataStore. Each static method on ActionProcessor
 * forwards to the single ActionHandlers instance. Its handlers read their parameters from the
 * dispatcher's action data (source, target, key, keys, conditions, value), look up a list or
 * object by path, then filter, sort, group, assign or remove it and write the result back by path.
 * runLoop and prefixPaths re-dispatch nested syncActions through new ActionDispatcher instances.
 * runParallelRequests runs configured requests on worker threads against copies of the data and
 * merges those copies back. Most handlers return the resultData they receive unchanged, because
 * their effect is on stored data.
 */
package app.action2;

import com.quaridor.ccmd.data.tools.AppBootstrap;
import com.quaridor.ccmd.data.tools.ExpressionEvaluator;
import com.quaridor.ccmd.ui.ActionDispatcher;
import app.action.ViewHelper;

import com.quaridor.ccmd.data.tools.ContentUtils;

import kotlin.text.Regex;
import kotlin.text.StringsKt;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.concurrent.CountDownLatch;

public abstract class ActionProcessor {

   /**
    * Single shared handler instance. ActionHandlers keeps no fields, so both the static facade and
    * the recursive call in resolveStack go through it.
    */
   public static final ActionHandlers handlers = new ActionHandlers();

   public static JsonData filterByConditions(ActionDispatcher action, JsonData resultData) {
      return handlers.filterByConditions(action, resultData);
   }

   public static JsonData groupItems(ActionDispatcher action, JsonData resultData){
      return handlers.groupItems(action, resultData);
   }

   /**
    * The row passed here becomes the actionData that resolveMappings reads source and target from,
    * and resultData is not used by that handler.
    */
   public static JsonData resolveMappings(JsonData row, JsonData resultData){
      return handlers.resolveMappings( row, resultData);
   }

   public static JsonData runLoop(ActionDispatcher action, JsonData row, JsonData resultData){
      return handlers.runLoop( action, row, resultData);
   }

   public static JsonData prefixPaths(ActionDispatcher action, JsonData resultData){
      return handlers.prefixPaths( action, resultData);
   }

   public static JsonData assignResolvedValue(ActionDispatcher action, JsonData row, JsonData resultData){
      return  handlers.assignResolvedValue( action, row, resultData);
   }

   public static JsonData assignValue(ActionDispatcher action, JsonData row, JsonData resultData) {
      return handlers.assignValue( action, row, resultData);
   }

   public static JsonData sortList(ActionDispatcher action, JsonData resultData) {
      return handlers.sortList( action, resultData);
   }

   public static void runParallelRequests(String requestName, JsonData data) {
      handlers.runParallelRequests(requestName, data);
   }


   public static final class ActionHandlers {
      private ActionHandlers() {
      }

      /**
       * Does nothing when conditions or source is empty; otherwise the list found at source is
       * filtered with the condition string and stored at target.
       */
      public final JsonData filterByConditions(ActionDispatcher action, JsonData resultData) {
         JsonData actionData=action.getActionData();
         String conditionKeysStr=actionData.getStringOrEmpty("conditions");
         String sourceKey=actionData.getStringOrEmpty("source");
         String targetKey=actionData.getStringOrEmpty("target");
         if(conditionKeysStr.length()>0 && sourceKey.length()>0){
            List list = AppBootstrap.BootstrapUtils.findDataListByPath(sourceKey);
            DataList data=new DataList(list);
            List filter=data.filter(conditionKeysStr);
            JsonData.putListIntoPath(targetKey, filter);
         }
         return resultData;
      }

      public final JsonData groupItems(ActionDispatcher action, JsonData resultData) {
         JsonData actionData = action.getActionData();
         String groupKey = actionData.getStringOrEmpty("key");
         String sourceKey = actionData.getStringOrEmpty("source");
         String targetKey = actionData.getStringOrEmpty("target");

         if (groupKey.length() > 0 && sourceKey.length() > 0) {
            // A leading dot is stripped, so ".status" groups by status.
            if (groupKey.charAt(0) == '.') {
               groupKey = groupKey.substring(1);
            }

            List list = AppBootstrap.BootstrapUtils.findDataListByPath(sourceKey);
            DataList data = new DataList(list);

            String groupField = groupKey;
            // With several comma-separated keys the list is sorted ascending by all of them but
            // grouped only by the first: for "status,date" items are ordered by status then date
            // and grouped by status.
            if (StringsKt.contains(groupKey, ",", false)) {
               String[] separators = new String[1];
               separators[0] = ",";
               List<String> groupKeys = StringsKt.split(groupKey, separators, false, 0);
               list = data.sortByKeys(groupKeys.toArray(new String[0]), true);
               groupField = groupKeys.get(0);
            } else {
               list = data.sortBy(groupKey, true).getDataList();
            }

            DataList sortedData = new DataList(list);
            Map grouped = sortedData.groupByKey(groupField);
            List groupedListItems = new ArrayList();

            for (Object key : grouped.keySet()) {
               // The cast requires the map keys returned by groupByKey to be Strings.
               String groupVal = (String) key;
               JsonData grpVal = new JsonData();
               grpVal.putString("value", groupVal);
               grpVal.putList("items", (List) grouped.get(groupVal));
               // Each group records the whole key string, including any extra sort keys, not only
               // the grouping field.
               grpVal.putString("key", groupKey);
               groupedListItems.add(grpVal);
            }

            JsonData.putListIntoPath(targetKey, groupedListItems);
         }

         return resultData;
      }

      /**
       * Resolve Mapping
       */
      public final JsonData resolveMappings(JsonData actionData, JsonData resultData) {
         // Each stack entry is "source_target", which resolveStack and buildSourceTargetMap later
         // split with extractSourceKey and extractTargetPath.
         Stack mappingStack = new Stack();
         String source = ActionUtils.helper.buildElementMapping(actionData);
         String target = actionData.getStringOrEmpty("target");
         String mappingKey;
         // Both strings must be comma lists to be treated as pairs; if only one has commas, the
         // whole strings form a single entry.
         if (StringsKt.contains(source, ",", false) && StringsKt.contains(target, ",", false)) {
            List<String> sources = StringsKt.split(source, new String[]{","}, false, 0);
            List<String> targets = StringsKt.split(target, new String[]{","}, false, 0);
            // Pairs are matched by position, so unequal counts cannot be paired and an empty
            // result is returned without touching the store.
            if (sources.size() != targets.size()) {
               return new JsonData();
            } else {
               // pushed in reverse so the first pair is resolved first
               for (int i = sources.size() - 1; i > -1; --i) {
                  mappingStack.push(StringsKt.trim(sources.get(i)).toString() + "_" + StringsKt.trim(targets.get(i)).toString());
               }

               // The stored root comes from the first source only, so every pair is resolved
               // against that one stored object.
               mappingKey = ViewHelper.getRootName(StringsKt.trim(sources.get(0)).toString());
            }
         } else {
            mappingStack.push(source + "_" + target);
            mappingKey = ViewHelper.getRootName(StringsKt.trim(source).toString());
         }
         JsonData mappings= DataStore.getInstance().getData(mappingKey);
          return resolveStack(mappingStack, mappings);
      }

      public final JsonData resolveStack(Stack sourceTargetStack, JsonData data) {
         JsonData resolvedData = data;
         // A single remaining entry is built directly on this data. For sources "a,b" and targets
         // "x,y", "a_x" is popped first; each item in a's list then gets a stack holding only
         // "b_y" and takes this branch.
         if (sourceTargetStack.size() == 1) {
            resolvedData = buildSourceTargetMap((String) sourceTargetStack.pop(), data);
         } else {
            String sourceTarget = (String) sourceTargetStack.pop();
            String sourceKey = ActionUtils.helper.extractSourceKey(sourceTarget);
            String targetKey = ActionUtils.helper.extractTargetPath(sourceTarget);
            JsonData node = ActionUtils.helper.createPathNode(sourceKey, data);
            List list = node.getList("list");
            if (sourceTargetStack.size() > 0) {
               // every item resolves the remaining mappings on its own copy of the stack
               int index = 0;
               for (Object item : list) {
                  // pop changes the stack, so sharing one stack across items would leave later
                  // items with fewer mappings.
                  Stack remaining = new Stack();
                  remaining.addAll(sourceTargetStack);
                  // The resolved item replaces the original at the same position.
                  list.set(index, handlers.resolveStack(remaining, (JsonData) item));
                  index++;
               }
            }
            node.remove(targetKey);
            node.putList(targetKey, list);
            JsonData mapped = buildSourceTargetMap(sourceTarget, node);
            // The helper fields list and key are dropped so they are not merged into data.
            mapped.remove("list");
            mapped.remove("key");
            data.merge(mapped);
         }

         // With more than one entry, resolvedData still points at data, so the merged data object
         // itself is returned.
         return resolvedData;
      }

      public final JsonData runLoop(ActionDispatcher action, JsonData row, JsonData resultData) {
         JsonData actionData = action.getActionData();
         String sourceKey = actionData.getStringOrEmpty("source");
         List syncActionList = actionData.getList("syncActions");

         // Nothing runs unless there is a source path and at least one sync action.
         if (sourceKey.length() > 0 && !syncActionList.isEmpty()) {
            // For a dotted path the first segment names the stored object and the rest is checked
            // inside it: "orders.items" looks up "orders" and asks whether "items" is an array. An
            // undotted key counts as a list when its string form starts with "[".
            List<String> datakey = (new Regex("\\.")).split(sourceKey, 0);
            boolean isDataList;
            if (datakey.size() > 1) {
               JsonData dw = DataStore.getInstance().getData(datakey.get(0));
               isDataList = dw.isArrayAtPath(StringsKt.replace(sourceKey, datakey.get(0) + ".", "", false));
            } else {
               JsonData sk = DataStore.getInstance().getData(sourceKey);
               isDataList = StringsKt.startsWith(String.valueOf(sk), "[", false);
            }

            if (isDataList) {
               List sourceList = AppBootstrap.BootstrapUtils.findDataListByPath(sourceKey);
               JsonData toRunSync;
               // A copy of the caller's row is used, so the loop's loopIndexes, data and
               // paramsResolved entries are not written into the caller's row.
               if (row == null) {
                  toRunSync = new JsonData();
               } else {
                  toRunSync = row.copy();
               }
               toRunSync.putObject("loopIndexes", ActionUtils.helper.setPhraseIndex(toRunSync.getObject("loopIndexes"), "currentIndex", 0));

               int index = 0;

               // index advances with the iterator, so it matches the position of sourceListData in
               // the list.
               for (Iterator sourceIterator = sourceList.iterator(); sourceIterator.hasNext(); ++index) {
                  JsonData sourceListData = (JsonData) sourceIterator.next();
                  // currentIndex under loopIndexes is updated before this item's actions are
                  // dispatched with toRunSync.
                  toRunSync.putObject("loopIndexes", ActionUtils.helper.putPhrase(toRunSync.getObject("loopIndexes"), "currentIndex", index));
                  Iterator syncIterator = syncActionList.iterator();

                  while (syncIterator.hasNext()) {
                     JsonData syncAction = (JsonData) syncIterator.next();
                     // toRunSync is reused for every action and item, so data left by an earlier
                     // SWITCH is removed before the next action.
                     toRunSync.remove("data");
                     // Each action starts from a fresh copy of the template, so whatever
                     // applyTempData applies for one item is not carried to the next.
                     JsonData toRunAction = syncAction.copy();
                     ActionUtils.helper.applyTempData(toRunAction, sourceKey, index, null, action.getActionData().getStringOrEmpty("dmTempDataKey"));
                     // Marks the row so that assignValue and assignResolvedValue, when given this
                     // row, skip their own applyTempData call.
                     toRunSync.putBoolean("paramsResolved", true);
                     // Only a SWITCH action, compared ignoring case, gets the current item as
                     // data.
                     if (StringsKt.equals(toRunAction.getStringOrEmpty("cmd"), "SWITCH", true)) {
                        toRunSync.putObject("data", sourceListData);
                     }

                     ActionDispatcher action0 = new ActionDispatcher(action, toRunAction);
                     action0.execute(toRunSync);
                  }
               }
            } else {
               // A source that is not a list is treated as an object, and the actions run once per
               // key; an empty object runs nothing.
               JsonData arrayData = AppBootstrap.BootstrapUtils.findDataByPath(sourceKey);
               if (!arrayData.isEmpty()) {
                  JsonData toRunSync;
                  if (row != null) {
                     toRunSync = row.copy();
                  } else {
                     toRunSync = null;
                  }

                  if (toRunSync == null) {
                     toRunSync = new JsonData();
                  }

                  Iterator keyIterator = arrayData.keys();

                  while (keyIterator.hasNext()) {
                     String key = (String) keyIterator.next();
                     Iterator syncIterator = syncActionList.iterator();

                     while (syncIterator.hasNext()) {
                        JsonData syncAction = (JsonData) syncIterator.next();
                        toRunSync.remove("data");
                        JsonData toRunAction = syncAction.copy();
                        // Here the key, not an index, is passed to applyTempData, and loopIndexes
                        // is not set.
                        ActionUtils.helper.applyTempData(toRunAction, sourceKey, null, key, action.getActionData().getStringOrEmpty("dmTempDataKey"));
                        toRunSync.putBoolean("paramsResolved", true);
                        final ActionDispatcher action0;
                        // Both branches build the same dispatcher; only SWITCH receives the value
                        // stored under the key as data.
                        if (StringsKt.equals(toRunAction.getStringOrEmpty("cmd"), "SWITCH", true)) {
                           action0 = new ActionDispatcher(action, toRunAction);
                           toRunSync.putObject("data", arrayData.getObject(key));
                           action0.execute(toRunSync);
                        } else {
                           action0 = new ActionDispatcher(action, toRunAction);
                           action0.execute(toRunSync);
                        }
                     }
                  }
               }
            }
         }

         return resultData;
      }

      public final JsonData prefixPaths(ActionDispatcher action, JsonData resultData) {
         JsonData actionData = action.getActionData();
         // The temp data key also serves as the prefix for relative sync-action paths.
         String prefix = actionData.getStringOrEmpty("dmTempDataKey");
         JsonData syncView = action.getActionData();
         List syncActions = syncView.getList("syncActions");


         if (!syncActions.isEmpty() && prefix.length() > 0) {
            Iterator actionIterator = syncActions.iterator();

            while (actionIterator.hasNext()) {
               JsonData actionRec = (JsonData) actionIterator.next();
               String source = actionRec.getStringOrEmpty("source");
               // Only paths starting with a dot are prefixed: with prefix "req1", ".items" becomes
               // "req1.items", while "items" stays as it is.
               if (source.length() > 0 && source.charAt(0) == '.') {
                  source = prefix + source;
               }

               String target = actionRec.getStringOrEmpty("target");
               if (target.length() > 0 && target.charAt(0) == '.') {
                  target = prefix + target;
               }

               actionRec.putString("source", source);
               actionRec.putString("target", target);
               // runLoop and the assign handlers pass dmTempDataKey to applyTempData, so the
               // prefix carries down to nested actions.
               actionRec.putString("dmTempDataKey", prefix);
               ActionDispatcher action2 = new ActionDispatcher(action, actionRec);
               // Each nested action runs with no row, so any assign handler reached this way
               // applies temp data itself.
               action2.execute(null);
            }
         }

         // Success is reported even when no sync action ran.
         action.reportStatus("success");
         return resultData;
      }

      public final JsonData assignResolvedValue(ActionDispatcher action, JsonData row, JsonData resultData) {
         // Skipped when runLoop already marked the row with paramsResolved.
         if (row == null || !row.getBoolean("paramsResolved", false)) {
            ActionUtils.helper.applyTempData(action.getActionData(), action.getActionData().getStringOrEmpty("source"), null, null, action.getActionData().getStringOrEmpty("dmTempDataKey"));
         }

         String destinationKey = ActionUtils.helper.resolveLoopIndexes(action.getActionData().getStringOrEmpty("target"), row);
         // Both dots must come after the first character. A key with no dot, or one starting with
         // a dot, is instead removed from DataStore as a whole.
         int firstDot = StringsKt.indexOf(destinationKey, '.', 0, false);
         int lastDot = StringsKt.lastIndexOf(destinationKey, '.', StringsKt.getLastIndex(destinationKey), false);
         if (firstDot > 0 && lastDot > 0) {
            String prefix = destinationKey.substring(0, firstDot);
            String lastChild = destinationKey.substring(lastDot + 1);
            String child = destinationKey.substring(firstDot + 1);
            // For "cart.items[2].note" the root is "cart" and temp is ["items[2]", "note"], so the
            // walk steps into element 2 of items and removes note from it.
            List<String> temp = StringsKt.split(child, new char[]{'.'}, false, 0);
            JsonData srcData = DataStore.getInstance().getData(prefix);
            int index = 0;

            // walk the path below the stored root and drop its last segment
            for (String part : temp) {
               // Once a step yields null, the remaining segments are skipped.
               if (srcData != null) {
                  if (index == temp.size() - 1 && part.equals(lastChild)) {
                     srcData.json.remove(part);
                  } else if (StringsKt.endsWith(part, ']', false)) {
                     String listKey = part.substring(0, StringsKt.indexOf(part, '[', 0, false));
                     // The bracket text must parse as an integer, otherwise Integer.valueOf throws
                     // NumberFormatException.
                     String position = part.substring(StringsKt.indexOf(part, '[', 0, false) + 1, StringsKt.indexOf(part, ']', 0, false));
                     srcData = (JsonData) srcData.getList(listKey).get(Integer.valueOf(position).intValue());
                  } else {
                     srcData = srcData.getObject(part);
                  }
               }
               index++;
            }
         } else {
            DataStore.getInstance().remove(destinationKey);
         }
         return resultData;
      }

      public final JsonData assignValue(ActionDispatcher action, JsonData row, JsonData resultData) {
         if (row == null || !row.getBoolean("paramsResolved", false)) {
            ActionUtils.helper.applyTempData(action.getActionData(), action.getActionData().getStringOrEmpty("source"), null, null, action.getActionData().getStringOrEmpty("dmTempDataKey"));
         }

         // Target and value may both carry loop indexes, and both are resolved against the row
         // first.
         String destinationKey = ActionUtils.helper.resolveLoopIndexes(action.getActionData().getStringOrEmpty("target"), row);
         String valueStamp = action.getActionData().getStringOrEmpty("value");
         String value = ActionUtils.helper.resolveLoopIndexes(valueStamp, row);
         Object v = value;
         if (value.length() > 0) {
            // A leading "|~" marks an expression evaluated with the row, and a leading quote marks
            // a literal. Anything else is read as a data path, falling back to the literal text.
            if (StringsKt.startsWith(value, "|~", false)) {
               v = (new ExpressionEvaluator(value)).evaluateWith(row);
            } else if (StringsKt.startsWith(value, "'", false)) {
               // Every single quote is removed, not only the outer pair: "'it''s'" becomes "its".
               v = StringsKt.replace(value, "'", "", false);
            } else {
               JsonData data = AppBootstrap.BootstrapUtils.findDataByPath(value).copy();
               // An empty lookup falls back to a string read from DataStore, but only when the
               // value's root segment is already cached; otherwise v stays the value text itself.
               if (data.isEmpty()) {
                  if (StringsKt.contains(value, '.', false)) {
                     String rootKey = value.substring(0, StringsKt.indexOf(value, ".", 0, false));
                     if (DataStore.getInstance().getCache().containsKey(rootKey)) {
                        v = DataStore.getInstance().getString(value);
                     }
                  }
               } else {
                  v = data;
               }
            }
         } else {
            // An empty value becomes "", which for an indexed target means removal.
            v = "";
         }

         // A trailing bracket addresses an element of the list at the path before the last "[":
         // "cart.items[1]" gives list path "cart.items" and idx "1".
         if (StringsKt.endsWith(destinationKey, ']', false)) {
            String idx = destinationKey.substring(StringsKt.lastIndexOf(destinationKey, '[', StringsKt.getLastIndex(destinationKey), false) + 1, StringsKt.lastIndexOf(destinationKey, ']', StringsKt.getLastIndex(destinationKey), false));
            String destinationKey2 = destinationKey.substring(0, StringsKt.lastIndexOf(destinationKey, '[', StringsKt.getLastIndex(destinationKey), false));
            List updatedList = AppBootstrap.BootstrapUtils.findDataListByPath(destinationKey2);

            // "[]" appends, "[n]" replaces or, with an empty value, removes
            if ("".equals(idx) && !"".equals(v)) {
               // Only JsonData values are appended or set, so a plain string with "[]" or "[n]"
               // leaves the list unchanged.
               if (v instanceof JsonData) {
                  updatedList.add(v);
               }
            } else if (ContentUtils.isNumber(idx)) {
               if ("".equals(v)) {
                  // parseInt yields an int, so List.remove(int) removes by position, and an index
                  // outside the list throws.
                  updatedList.remove(Integer.parseInt(idx));
               } else if (v instanceof JsonData) {
                  updatedList.set(Integer.parseInt(idx), v);
               }
            }

            // The list is written back even when no branch changed it.
            JsonData.putListIntoPath(destinationKey2, updatedList);
         } else {
            JsonData.putIntoPath(destinationKey, v);
         }
         return resultData;
      }

      public final JsonData sortList(ActionDispatcher action, JsonData resultData) {
         JsonData actionData = action.getActionData();
         String keysStr = actionData.getStringOrEmpty("keys");
         String sourceKey = actionData.getStringOrEmpty("source");
         // Order defaults to ascending when isAscending is absent.
         boolean isAscending = actionData.getBoolean("isAscending", true);
         List list;
         String[] keys;
         List temp;
         DataList sortedData;
         String targetKey = actionData.getStringOrEmpty("target");
         // Nothing is sorted unless both keys and source are given.
         if (keysStr.length() > 0 && sourceKey.length() > 0) {
            String[] separators = new String[1];
            separators[0] = ",";
            keys = StringsKt.split(keysStr, separators, false, 0).toArray(new String[0]);
            temp = AppBootstrap.BootstrapUtils.findDataListByPath(sourceKey);
            sortedData = new DataList(temp);
            list = sortedData.sortByKeys(keys, isAscending);
            temp = list;
            JsonData.putListIntoPath(targetKey, temp);
         }

         return resultData;
      }


      public final void runParallelRequests(final String requestName, final JsonData data){
         String fileName = "MCSResponseManipulator";
         String requestsKey = "MCSResponseManipulator.json";
         // A missing or empty result means no request runs.
         JsonData requests = AppBootstrap.BootstrapUtils.getOrLoadData(fileName, requestsKey);
         if (requests != null && !requests.isEmpty()) {
            // The list stored under requestName gives one action item per worker thread.
            List syncRequestsList = requests.getList(requestName);
            if (syncRequestsList != null) {
               if (syncRequestsList.isEmpty()) {
                  return;
               }

               int nofRequests = syncRequestsList.size();
               // The latch counts one per request, so await returns only after every worker has
               // counted down, which each does in its finally block.
               CountDownLatch latch = new CountDownLatch(nofRequests);
               // Workers add their backup keys to this set, and the main thread reads it only
               // after await.
               final HashSet set = new HashSet();
               Iterator requestIterator = syncRequestsList.iterator();

               while (requestIterator.hasNext()) {
                  JsonData item = (JsonData) requestIterator.next();
                  (new RequestWorker(requestName, set, data, item, latch)).start();
               }

               try {
                  latch.await();
                  // Each worker's copy is merged into data and then dropped from the store.
                  // HashSet order is unspecified, so the merge order among workers is not fixed.
                  Iterator i = set.iterator();
                  while (i.hasNext()) {
                     String s = (String) i.next();
                     JsonData backupData = DataStore.getInstance().getData(s);
                     if (backupData != null) {
                        data.replaceFrom(backupData);
                        DataStore.getInstance().remove(s);
                     }
                  }
               } catch (InterruptedException e) {
                  // On interruption the merge step is skipped, and the backup copies stay in the
                  // store.
                  e.printStackTrace();
               }
            }
         }
      }

      /**
       * Groups the list at the entry's source key and replaces the content of data with one list
       * per group value, plus a key field holding the target path.
       */
      public final JsonData buildSourceTargetMap(final String sourceTarget, final JsonData data) {
         JsonData receiveData = new JsonData();
         String sourceKey = ActionUtils.helper.extractSourceKey(sourceTarget);
         String target = ActionUtils.helper.extractTargetPath(sourceTarget);
         String targetAndSource = ActionUtils.helper.extractTargetKey(sourceTarget);
         // Without a target key or source key, data is returned untouched.
         if (targetAndSource.length() > 0 && sourceKey.length() > 0) {
            if (targetAndSource.charAt(0) == '.') {
               targetAndSource = targetAndSource.substring(1);
            }

            List selected = data.getListData(sourceKey);
            DataList sourceData = new DataList(selected);
            Map sortedData;
            // A colon list sorts by every key and groups by the first: "type:name" orders by type
            // then name and groups by type.
            if (StringsKt.contains(targetAndSource, ":", false)) {
               List<String> sourceKeys = StringsKt.split(targetAndSource, new String[]{":"}, false, 0);
               selected = sourceData.sortByKeys(sourceKeys.toArray(new String[0]), true);
               sortedData = (new DataList(selected)).groupByKey(sourceKeys.get(0));
            } else {
               List list = sourceData.sortBy(targetAndSource, true).getDataList();
               sortedData = (new DataList(list)).groupByKey(targetAndSource);
            }


            Iterator keyIterator = sortedData.keySet().iterator();

            while (keyIterator.hasNext()) {
               String key = (String) keyIterator.next();
               // Group values become field names, so a group whose value is "key" is overwritten
               // by the putString below.
               receiveData.putList(key, (List) sortedData.get(key));
            }

            receiveData.putString("key", target);
            // data is changed here and is also the value returned.
            data.replaceFrom(receiveData);
         }

         return data;
      }
   }

}
