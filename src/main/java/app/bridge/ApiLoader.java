/*
 * Final subclass of ZipLineCommandSender adding no members; UtilImpl.loadData instantiates it per
 * call.
 */
package app.bridge;

import app.member.tasks.ZipLineCommandSender;

public final class ApiLoader extends ZipLineCommandSender {
}
