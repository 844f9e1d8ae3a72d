/*
 * Lists four request kinds, with no data or behavior attached.
 */
package request;

public enum RequestType
{
  FETCH,  XML_HTTP,  FORM,  HTML;
  
  private RequestType() {}
}
