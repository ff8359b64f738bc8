/*
 * Wraps one Paho MQTT client for a single client id and broker description. creatConnetion builds
 * the broker URI with getConnectStr and reuses the existing client only while that URI is
 * unchanged. It installs callbacks that just print to standard output, then connects with options
 * from setOptions, which adds a TLS trust store when SSL is on. publish needs a prior successful
 * connect, since it calls the client directly. connStatus is a separate flag, set only through
 * setConnStatus and cleared by disconnect, and publishMessage consults only that flag.
 */
package org.jivesoftware.openfire.plugin.anyoffice;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.eclipse.paho.client.mqttv3.IMqttClient;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;

public class MQTTClient {

	private IMqttClient mqtt = null;
	private String clientId;
	private MQTTServer mqttServer;
	private boolean connStatus;	//连接状态
	private final Object connLostWait = new Object(); //connectionLost等待
	
	public MQTTClient(String clientId, MQTTServer mqttServer) {
		this.clientId = clientId;
		this.mqttServer = mqttServer;
	}
	
	public String getClientId() {
		return clientId;
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	public MQTTServer getMqttServer() {
		return mqttServer;
	}

	public void setMqttServer(MQTTServer mqttServer) {
		this.mqttServer = mqttServer;
	}
	
	public void creatConnetion() throws MqttException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException, CertificateException, FileNotFoundException, IOException {
			
		// A changed server address or SSL setting changes the URI, so the old client is closed and
		// replaced. Otherwise the same client and id are connected again.
		if(mqtt != null && !getConnectStr().equals(mqtt.getServerURI())) {
			mqtt.close(); //释放资源
			mqtt = null;
		}
		
		if(mqtt == null) {
			mqtt = new MqttClient(getConnectStr(), clientId, null);
		}
			
		//消息设置
		MqttConnectOptions options = setOptions(mqttServer);
		
		mqtt.setCallback(new MqttCallback() {
			
			@Override
			public void connectionLost(Throwable cause) {
				System.out.println("connectionLost-----------");
			}
	
			@Override
			public void deliveryComplete(IMqttDeliveryToken token) {
				System.out.println("deliveryComplete---------" + token.isComplete());
			}
	
			@Override
			public void messageArrived(String topic, MqttMessage arg1) throws Exception {
				System.out.println("messageArrived----------");
			}
		});
		mqtt.connect(options);
	}
	
	/**
	 * @param message
	 * @return 未连接时返回提示信息，否则返回null
	 */
	public String publishMessage(String message) {
		// Sends nothing: it returns the warning text when connStatus is false and null otherwise.
		if (!connStatus) {
			//未连接服务器
			return "服务器尚未链接成功,请检查配置后重试";
		} else {
			return null;
		}
	}
	
	
	/**
	 * 关闭会话
	 * @throws MqttException
	 */
	public void disconnect() throws MqttException {
		// The flag is cleared first, so a thread woken from connLostWait reads connStatus as
		// false.
		connStatus = false;
        synchronized(connLostWait){
            connLostWait.notify();
        }
		if(mqtt != null) {
			// Allows up to 1000 ms for in-flight work to finish before disconnecting. The client
			// is then closed and dropped, so the next creatConnetion builds a new one.
			mqtt.disconnect(1000);
			mqtt.close();
			mqtt = null;
		}
	}

	public void publish(String topic, byte[] message, int qos, boolean retained) throws Exception {
		mqtt.publish(topic, message, qos, retained);
	}
	
	public boolean isConnected() {
		if(null==mqtt) {
			return false;
		}
		return mqtt.isConnected();
	}

	/**
	 * 获取连接地址
	 * @return String
	 */
	public String getConnectStr() {
		if(mqttServer.getServerIp().indexOf("://") > 0) {
			return mqttServer.getServerIp();
		}else {
			String prefix = Constants.TCP_ID;
			if (mqttServer.isSSL()) {
				prefix = Constants.SSL_ID;
			}
			return prefix + mqttServer.getServerIp() + ":" + mqttServer.getServerPort();
		}
	}

	/**
	 * 设置配置项
	 * @param mqttServer
	 * @return MqttConnectOptions
	 * @throws IOException 
	 * @throws FileNotFoundException 
	 * @throws CertificateException 
	 * @throws NoSuchAlgorithmException 
	 * @throws KeyStoreException 
	 */
	private MqttConnectOptions setOptions(MQTTServer mqttServer) throws KeyStoreException, NoSuchAlgorithmException, CertificateException, FileNotFoundException, IOException, KeyManagementException{
		MqttConnectOptions options = new MqttConnectOptions();
		options.setCleanSession(true);//设置是否清空session,这里如果设置为false表示服务器会保留客户端的连接记录，这里设置为true表示每次连接到服务器都以新的身份连接
		options.setUserName(this.mqttServer.getUserName());//设置连接的用户名
		options.setPassword(this.mqttServer.getPassword().toCharArray());//设置连接的密码
		options.setConnectionTimeout(Constants.TIME_OUT);//客户端超时单位S
		options.setKeepAliveInterval(Constants.KEEP_ALIVE);//会话心跳单位s,如果客户端保持连接状态，则当指定的时间Tk到来前的一个时间段Tw内，客户端没有任何动作（发布消息或ping），客户端将给服务器发送一个ping请求以确认客户端还在服务器上
		if (mqttServer.isSSL()) {
			//加载证书
			KeyStore ks = KeyStore.getInstance("JKS");
			// The JKS file only feeds the trust manager, so it must hold the certificate that
			// verifies the broker. With null key managers, no client certificate is sent.
			ks.load(new FileInputStream(mqttServer.getKeyStorePath()), mqttServer.getKeyStorePwd().toCharArray());
			TrustManagerFactory tmf = TrustManagerFactory.getInstance("SunX509");
			tmf.init(ks);			
			//生成TLS安全链接
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(null, tmf.getTrustManagers(), null);
			SSLSocketFactory socketFactory = context.getSocketFactory();
			options.setSocketFactory(socketFactory);
		}
		return options;
	}

	public boolean isConnStatus() {
		return connStatus;
	}

	public void setConnStatus(boolean connStatus) {
		this.connStatus = connStatus;
	}
	
}
