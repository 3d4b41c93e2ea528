/*
 * Pairs a response header name with the value read for it. postString looks up the name and stores
 * the value, which is null when the header is absent.
 */
package app.net.http;

public class HeaderCapture {
  private String headerName;
  private String headerValue;

  public String getHeaderName() {
    return headerName;
  }

  public void setHeaderName(String headerName) {
    this.headerName = headerName;
  }

  public String getHeaderValue() {
    return headerValue;
  }

  public void setHeaderValue(String headerValue) {
    this.headerValue = headerValue;
  }
}
