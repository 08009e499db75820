// 支付流程线程：依次发送请求并轮询连接状态
public class ModemHandler implements Runnable {
	/**
	 * Holds the running worker; start does nothing while this is set.
	 */
	public static ModemHandler instance = null;
	public boolean stopped = false;
	public static ModemLink modem; 
	/**
	 * run keeps looping only while this field still holds the running thread. reset sets it to
	 * null, which ends the loop.
	 */
	private static volatile Thread thread;

	public static int retries = 0;
	
	/**
	 * Step of the exchange: 0 requests the fee info, 1 sends lastResponse, and 2 sends lastError
	 * and reads the result; any other value stops the loop. Because it is static, the step carries
	 * over to the next start.
	 */
	private static int state = 0;
	public static String statusCode = "";
	public static String statusText = "";
	
	public void start() {  // 单例启动，保证同一时间只有一个线程在工作
		if(instance == null) {
			instance = this;
			modem = new ModemLink();
			thread = new Thread(instance);
			thread.start();
		}

	}

	public void run() {  // 线程体：轮询状态
		Thread current = Thread.currentThread();

		try {
			while(thread == current) {
				if(this.stopped) {
					break;
				}

				switch(state) {
				case 0:
					// A request goes out only while modem.status is -1, so a pending send is not
					// repeated on each pass.
					if(modem.status == -1) {
						synchronized(this) {
							modem.send(PaymentInfo.feeInfoUrl + PaymentInfo.activationCode);
						}
					}
					break;
				case 1:
					if(modem.status == -1) {
						System.out.println(PaymentInfo.lastResponse);
						synchronized(this) {
							modem.send(PaymentInfo.lastResponse);
						}
					}
					break;
				case 2:
					if(modem.status == -1) {
						synchronized(this) {
							modem.send(PaymentInfo.lastError);
						}
					}
					break;
				default:
					this.stopped = true;
				}

				if(this.isModemReady()) {
					switch(state) {
					case 0:
						// Each readResponse call returns the whole body, and each parser looks
						// for its own key in it.
						if(modem.readResponse().startsWith("OK\n")) {
							modem.readResponse();
							MainMIDlet.downloadForm.deleteAll();
							PaymentInfo.lastResponse = PaymentInfo.parseUrl(modem.readResponse());
							MainMIDlet.downloadForm.append(PaymentInfo.parseDescription(modem.readResponse()) + "\n");
							MainMIDlet.downloadForm.append(PaymentInfo.activateFeeLabel + PaymentInfo.parsePrice(modem.readResponse()) + PaymentInfo.currencyUnit);
							MainMIDlet.downloadForm.append(PaymentInfo.purchasePrefix + PaymentInfo.parseContent(modem.readResponse()) + PaymentInfo.purchaseSuffix);
							// State is left at 1 after finish, so the next start sends the URL
							// parsed into lastResponse.
							state = 1;
							modem.close();
							MainMIDlet.downloadForm.addCommand(MainMIDlet.confirmCommand);
							this.stopped = true;
							this.finish();
							// Returning here skips the retry sleep, since finish has already
							// cleared the thread.
							return;
						}
						// On a reply without OK the link is closed, and the loop tries the same
						// step again after retryDelayMs.
						modem.close();
						break;
					case 1:
						// The whole reply to step 1 becomes the body that step 2 sends.
						PaymentInfo.lastError = modem.readResponse();
						modem.close();
						state = 2;
						break;
					case 2:
						if(modem.readResponse().indexOf("OK") >= 0) {
							// State goes back to 0 so a later start begins again from the fee
							// request.
							state = 0;
							statusCode = PaymentInfo.parseHRet(modem.readResponse());
							statusText = PaymentInfo.parseStatus(modem.readResponse());
							modem.close();
							this.stopped = true;
							this.finish();
							// A status code of "0" counts as success and sets firstRun to true;
							// any other code shows the failure text and sets it to false.
							if(statusCode.equals("0")) {
								MainMIDlet.downloadForm.deleteAll();
								MainMIDlet.downloadForm.append(PaymentInfo.successMessage);
								MainMIDlet.downloadForm.addCommand(MainMIDlet.startCommand);
								SaveData.firstRun = true;
							} else {
								MainMIDlet.downloadForm.deleteAll();
								MainMIDlet.downloadForm.append(PaymentInfo.failMessage);
								MainMIDlet.downloadForm.append(statusText);
								MainMIDlet.downloadForm.addCommand(MainMIDlet.exitCommand);
								SaveData.firstRun = false;
							}
							break;
						}
						modem.close();
					}
				}

				Thread.sleep(ModemLink.retryDelayMs);
			}
		} catch(Exception e) {
			// state is not changed here, so the next start retries the step that failed.
			MainMIDlet.downloadForm.append("EXCEPTION[" + state + "]= " + e.toString());
            e.printStackTrace();
            this.finish();
		}
	}

	public boolean isModemReady() {
		return modem.running && modem.getStatus() != -2;
	}

	private void reset() {
		modem = null;
		instance = null;
		thread = null;
	}

	/**
	 * Closes the link and clears instance, thread and modem, which ends the run loop and lets
	 * start launch a new worker.
	 */
	private void finish() {
		modem.close();
		this.reset();
	}
}
