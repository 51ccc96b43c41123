/*
 * Sends one recharge query by HTTP GET on its own thread and reports back to RechargeManager. The
 * body of a 200 reply goes to handleResponse, any other code goes to showNetworkError with that
 * code, and any exception goes to showNetworkError with 101. The stream and connection are closed
 * in the finally block.
 */
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;

final class RequestThread extends Thread {
	final RechargeManager manager;
	private final String url;

	RequestThread(RechargeManager manager, String url) {
		this.manager = manager;
		this.url = url;
	}

	public void run() {
		HttpConnection connection = null;

		InputStream inputStream = null;
		OutputStream out = null;

		try {
			if (manager.networkMode==0){
				connection = (HttpConnection) Connector.open(manager.defaultHost + manager.basePath + url,Connector.READ_WRITE, true);
			} 
			else{
				connection = (HttpConnection) Connector.open(
						(manager.gateway.toLowerCase().startsWith("http://") ? manager.gateway : "http://" + manager.gateway) 
						+ manager.basePath + url,
						Connector.READ_WRITE, 
						true);
			}
			connection.setRequestMethod(HttpConnection.GET);

			// 设置HTTP请求头参数
			connection.setRequestProperty("X-Online-Host", manager.gateway.toLowerCase().startsWith("http://") ?
					manager.gateway.substring(7) : manager.gateway);
			connection.setRequestProperty("Content-Type", "application/octet-stream");
			connection.setRequestProperty("User-Agent", "Profile/MIDP-1.0 Configuration/CLDC-1.0");
			connection.setRequestProperty("Accept", "*/*");
			connection.setRequestProperty("Connection", "close");

			// 取得返回码
			int responseCode = connection.getResponseCode();

			// 连接成功时
			if (responseCode == HttpConnection.HTTP_OK) {
				int len = 0;
				byte[] buffer = new byte[10240];

				inputStream = ((InputConnection) connection).openInputStream();
				// 开始接收返回的信息
				// 读取中断时的异常交给外层，按联网出错处理
				for (len = 0; len < 10240; len++) {
					int b = inputStream.read();
					if (b == -1) {
						break;
					}
					buffer[len] = (byte) b;
				}

				// A shorter body is copied into an array of its exact length, so handleResponse
				// decodes no trailing zero bytes. A body of exactly 10240 bytes is passed as it
				// is.
				if (len != buffer.length) {
					byte[] trimmed = new byte[len];
					System.arraycopy(buffer, 0, trimmed, 0, len);
					buffer = trimmed;
				}

				manager.handleResponse(buffer);
			} else {
				manager.showNetworkError(responseCode, connection.getResponseMessage());
			}

		} catch (Exception ex) {
			// 返回异常代码	
			manager.showNetworkError(101, ex.getMessage());
		} finally {

			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (Exception ex) {

				}
			}

			if (out != null) {
				try {
					out.close();
				} catch (Exception ex) {

				}
			}

			if (connection != null) {
				try {
					((Connection) connection).close();
				} catch (Exception ex) {

				}
			}

			// 回收内存
			System.gc();
		}
	}
}
