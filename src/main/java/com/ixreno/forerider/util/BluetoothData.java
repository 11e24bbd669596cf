/*
 * Mirrors rider settings into one int array, builds the next command frame for the motor
 * controller as a hex string, and turns the controller's replies into display values. Settings
 * enter Datainput through initInput or refreshData, and sendOutData encodes them for the active
 * protocol. setReceivedString stores a reply, passJudgementOn clears the pending-settings flag,
 * and mainLoop decodes the reply into Datainput slots 0 and 26 to 29 before DataProcess fills
 * DataOut. settingValue must be assigned before initInput, and initInput must run before mainLoop
 * or sendOutData because it allocates the frame, reply and output arrays. All callers share one
 * instance, so every array and running total is shared state.
 */
package com.ixreno.forerider.util;

import com.ixreno.forerider.activity.MonitorActivity;
import com.ixreno.forerider.model.SettingValue;

public class BluetoothData {
  /**
   * Created lazily by getInstance; no other code here assigns it.
   */
  private static BluetoothData instance;
  /**
   * Static and assigned from outside; initInput, refreshData and mainLoop dereference it, so it
   * must be set first. mainLoop also writes the detected protocol back into it.
   */
  public static SettingValue settingValue;

  /**
   * Returns the one shared instance, creating it on the first call, so every caller works on the
   * same Datainput, DataOut and counters.
   */
  public static BluetoothData getInstance(){
    if (instance == null){
      instance = new BluetoothData();
    }
    return instance;
  }

  //controller data
  public int[] Datainput = new int[37];
  /**
   * While true, sendOutData asks for the Kunteng settings frame instead of the run frame, and
   * mainLoop forces Kunteng speed to 0. It starts true and is set true again by initInput and
   * refreshData. Only passJudgementOn clears it, on a reply whose header matches the settings
   * frame.
   */
  public boolean Setting_Changed = true;


  /**
   * Wheel circumference looked up from the wheel code in Datainput[5] (codes 0 to 7). Any other
   * code leaves the previous value, which is 0 until a lookup succeeds.
   */
  public int wheel_perimeter;
  public int[] DataOut;
  /**
   * Speed after spike limiting from the previous DataProcess call, stored before small speeds are
   * zeroed.
   */
  public int Last_Speed;
  /**
   * State of charge from the last call where current was 20 or less; it is shown while current is
   * higher.
   */
  public int Last_Capacity;
  /**
   * Period count from the last reply. Speed is 36 × wheel_perimeter / Re_Counter, so a larger
   * count means a lower speed.
   */
  public int Re_Counter;
  /**
   * Counts consecutive 0x55 replies with a zero period count; above 5 the speed is forced to 0.
   */
  private int Speed_Zero = 0;
  /**
   * Frame buffer reused by every send; 16 slots cover the longest frame of 15 values. Slots past
   * the current frame's length keep older values but are not emitted.
   */
  public int[] DataSendout;
  /**
   * Number of moving samples. Together with the summed current and summed speed, it feeds the
   * estimate in DataOut[4].
   */
  private int dataTotalNum = 0;
  private int currentTotal = 0;
  /**
   * Running distance: each DataProcess call adds the shown speed divided by 7200. For example, a
   * speed of 200 adds about 0.028 per call.
   */
  private float mileage = 0;
  /**
   * Highest shown speed since initInput, reported in DataOut[7].
   */
  private int maxSpeed = 0;
  /**
   * Mileage divided by elapsed hours, reported in DataOut[8].
   */
  private int averageSpeed = 0;
  private int totalSpeed = 0;
  /**
   * Last reply, 20 slots. setReceivedString fills it, and mainLoop and passJudgementOn read it.
   */
  public int[] ReceivedString;
  /**
   * Rotates from 1 to 6 on each Bluefox send; 0 means the next send is command 1.
   */
  private int BF_Command_ID = 0;
  /**
   * Holds the last Teverun checksum in a public field.
   */
  public int checksum;

  /**
   * Copies every setting into Datainput using the slot layout that sendToController and
   * DataProcess read: 0 protocol, 1 PAS level, 2 light, 5 wheel code, 6 speed limit, 8 current
   * limit ×10, 10 and 11 full and empty voltage ×10, 12 to 20 the percentage for levels 1 to 9, 33
   * capacity ×10, 34 number of levels, 36 PAS type. Slots 26 to 29 later hold measured voltage,
   * current, speed and status; this call zeroes them and resets the arrays, totals, command
   * rotation and settings flag.
   */
  public void initInput() {
      Datainput[0] = settingValue.getContorllerProtocolType();
      Datainput[1] = settingValue.getPasLevels();
      Datainput[2] = settingValue.getLightStatus();
      Datainput[3] = 0;
      Datainput[4] = settingValue.getUnit();
      Datainput[5] = settingValue.getWheelDiameter();
      Datainput[6] = settingValue.getSpeedLimit();
      Datainput[7] = settingValue.getSpeedSensorMagnets();
      // Fractional settings are scaled by ten and truncated; for example, a current limit of 15.5
      // is stored as 155.
      Datainput[8] = (int)(settingValue.getCurrentLimit()*10.0);
      Datainput[9] = settingValue.getStartupAcceleration();
      Datainput[10] = (int)(settingValue.getBatteryVoltage100()*10.0);
      Datainput[11] = (int)(settingValue.getBatteryVoltage0() * 10.0);
      // Keys 1 to 9 must be present in the map, because a missing entry's null cannot be unboxed
      // into an int slot.
      Datainput[12] = settingValue.getLevelLimitHashMap().get(1);
      Datainput[13] = settingValue.getLevelLimitHashMap().get(2);
      Datainput[14] = settingValue.getLevelLimitHashMap().get(3);
      Datainput[15] = settingValue.getLevelLimitHashMap().get(4);
      Datainput[16] = settingValue.getLevelLimitHashMap().get(5);
      Datainput[17] = settingValue.getLevelLimitHashMap().get(6);
      Datainput[18] = settingValue.getLevelLimitHashMap().get(7);
      Datainput[19] = settingValue.getLevelLimitHashMap().get(8);
      Datainput[20] = settingValue.getLevelLimitHashMap().get(9);
      Datainput[21] = settingValue.getPedalSensorMagnets();
      Datainput[22] = settingValue.getPedalPulseDutyCycle();
      Datainput[23] = settingValue.getStartAfterMagnets();
      Datainput[24] = settingValue.getThrottleLimitedByPASLevels();
      Datainput[25] = settingValue.getThrottleMaxSpeed();
      // Measured slots start at 0. voltageData therefore takes the first reading as-is, and the
      // state of charge reads 0 until then.
      Datainput[26] = 0;
      Datainput[27] = 0;
      Datainput[28] = 0;
      Datainput[29] = 0;
      Datainput[30] = 0;
      Datainput[31] = 0;
      Datainput[32] = 0;
      Datainput[33] = (int)(settingValue.getBatteryCapacity() *  10.0);
      Datainput[34] = settingValue.getTotalPasLevels();
      Datainput[36] = settingValue.getPasType();
      // The arrays are allocated here, so mainLoop, DataProcess and sendToController cannot run
      // before this call.
      DataOut = new int[10];
      DataSendout = new int[16];
      ReceivedString = new int[20];
      Speed_Zero = 0;
      dataTotalNum = 0;
      currentTotal = 0;
      mileage = 0;
      maxSpeed = 0;
      averageSpeed = 0;
      totalSpeed = 0;
      Setting_Changed = true;
      BF_Command_ID = 0;
  }

  /**
   * Re-reads the settings after a change and flags the settings frame to be sent again. Unlike
   * initInput, it writes 0 to the light slot and leaves the measured slots 26 to 32, the arrays
   * and all totals as they are.
   */
  public void refreshData() {
      Setting_Changed = true;
      Datainput[0] = settingValue.getContorllerProtocolType();
      Datainput[1] = settingValue.getPasLevels();
      Datainput[2] = 0;
      Datainput[3] = 0;
      Datainput[4] = settingValue.getUnit();
      Datainput[5] = settingValue.getWheelDiameter();
      Datainput[6] = settingValue.getSpeedLimit();
      Datainput[7] = settingValue.getSpeedSensorMagnets();
      Datainput[8] = (int)(settingValue.getCurrentLimit() * 10.0);
      Datainput[9] = settingValue.getStartupAcceleration();
      Datainput[10] = (int)(settingValue.getBatteryVoltage100() * 10.0);
      Datainput[11] = (int)(settingValue.getBatteryVoltage0() * 10.0);
      Datainput[12] = settingValue.getLevelLimitHashMap().get(1);
      Datainput[13] = settingValue.getLevelLimitHashMap().get(2);
      Datainput[14] = settingValue.getLevelLimitHashMap().get(3);
      Datainput[15] = settingValue.getLevelLimitHashMap().get(4);
      Datainput[16] = settingValue.getLevelLimitHashMap().get(5);
      Datainput[17] = settingValue.getLevelLimitHashMap().get(6);
      Datainput[18] = settingValue.getLevelLimitHashMap().get(7);
      Datainput[19] = settingValue.getLevelLimitHashMap().get(8);
      Datainput[20] = settingValue.getLevelLimitHashMap().get(9);
      Datainput[21] = settingValue.getPedalSensorMagnets();
      Datainput[22] = settingValue.getPedalPulseDutyCycle();
      Datainput[23] = settingValue.getStartAfterMagnets();
      Datainput[24] = settingValue.getThrottleLimitedByPASLevels();
      Datainput[25] = settingValue.getThrottleMaxSpeed();
      Datainput[33] = (int)(settingValue.getBatteryCapacity() * 10.0);
      Datainput[34] = settingValue.getTotalPasLevels();
      Datainput[36] = settingValue.getPasType();
  }

  /**
   * Flag 1 selects the Kunteng settings frame and flag 0 the run frame; the other protocols ignore
   * the flag. Each call encodes one frame into DataSendout and returns it as hex.
   */
  public String sendOutData(){
      if(Setting_Changed){
          return sendToController(Datainput,DataSendout,1);
      }else{
          return sendToController(Datainput,DataSendout,0);
      }

  }


  /**
   * Smooths the battery reading into Datainput[26]. A higher reading is taken at once, while a
   * lower one moves only a twelfth of the way. Example: stored 480 and new 468 give (5280 + 468) /
   * 12 = 479.
   */
  public void voltageData(String s, boolean noOffset) {
      int voltage;

      voltage = CalculateVoltage(s, noOffset);
      if(voltage > Datainput[26]) {
          //immediate rise voltage
          Datainput[26] = voltage;
      } else {
          Datainput[26] = (11 * Datainput[26]+ voltage) / 12;
      }

      // Readings under 100, including the 0 that CalculateVoltage returns for an unknown reply,
      // replace the stored value directly instead of being smoothed.
      if(voltage < 100) {
          Datainput[26] = voltage;
      }

  }


  /**
   * Converts an "OK+Get:" or "OK+ADC4:" reply onto the same ×10 scale as Datainput[10] and [11],
   * adding 48 unless noOffset is set. Example: "OK+ADC4:2.0" gives 420 + 48 = 468. Any other
   * reply returns 0, and a non-numeric value after the prefix throws NumberFormatException.
   */
  public int CalculateVoltage(String s, boolean noOffset) {
      if (s.contains("OK+Get:")) {
          String ADC4_str = s.replace("OK+Get:","");
          float ADC4 = Float.parseFloat(ADC4_str);
          if(!noOffset) {
              return (int) (ADC4 * 210.0f + 48);
          } else {
              return (int) (ADC4 * 210.0f);
          }

      } else if (s.contains("OK+ADC4:")) {
          String ADC4_str = s.replace("OK+ADC4:","");
          float ADC4 = Float.parseFloat(ADC4_str);
          if(!noOffset) {
              return (int)(ADC4*210.0f + 48);
          } else {
              return (int)(ADC4*210.0f);
          }
      }

      return 0;
  }

  /**
   * Converts the raw bytes with CustomUtil.hexByte2byte, logs them, and copies at most 20 values
   * into ReceivedString. A shorter reply overwrites only its own length, so later slots keep
   * values from earlier replies. Before initInput the array is null and the reply is dropped after
   * logging.
   */
  public void setReceivedString(byte[] byteArray) {
      int[] intArray=CustomUtil.hexByte2byte(byteArray);
      CustomUtil.logArray(intArray);
      if(ReceivedString != null){
          int count = Math.min(intArray.length, ReceivedString.length);
          for(int i=0;i<count;i++){
              ReceivedString[i]=intArray[i];
          }
      }

  }

  /**
   * Header 3a 1a 53 is the same header the Kunteng settings frame uses. Seeing it in a reply ends
   * the settings phase, so later sends use the run frame and mainLoop starts using the reported
   * period count.
   */
  public void passJudgementOn() {
      if(ReceivedString != null && ReceivedString[0]==0x3a &&ReceivedString[1]==0x1a&&ReceivedString[2]==0x53){
      Setting_Changed=false;
      }
  }

  /**
   * Recognises the protocol from the reply's first bytes, records it in Datainput[0] and in the
   * settings, and fills slots 26 to 29. Protocol 4 has no header test: its block runs only when
   * none of the three headers matched and Datainput[0] was already 4 from the settings. Finally it
   * passes the slots, the elapsed time and the GPS speed to DataProcess.
   */
  public void mainLoop(long timeInterval,int gpsSpeed) {
        /*Data process */
      //Kunteng
      if(ReceivedString[0] == 0x3a && ReceivedString[1] == 0x1a) {
          Datainput[0] = 0;
          settingValue.setContorllerProtocolType(0);
          // Setting the voltage just below empty makes DataProcess report 0% charge with
          // protection indicator 5, and it sets the low-voltage bit in the next run frame.
          if((ReceivedString[4] & 0x80) != 0) {
              Datainput[26] = Datainput[11] - 10;
          }
          // Current is scaled by 10/3 and truncated. Raw 1 gives 3, which the next test zeroes;
          // raw 2 gives 6.
          Datainput[27] = ReceivedString[5] * 10 / 3;
          if(Datainput[27] < 4) {
              Datainput[27] = 0;
          }
          // Maps the wheel code to a circumference. The same table appears in every protocol
          // branch and in the Bluefox settings frame.
          if(Datainput[5] == 0) {
              wheel_perimeter = 1276;
          } else if(Datainput[5] == 1) {
              wheel_perimeter = 1436;
          } else if(Datainput[5] == 2) {
              wheel_perimeter = 1595;
          } else if(Datainput[5] == 3) {
              wheel_perimeter = 1755;
          } else if(Datainput[5] == 4) {
              wheel_perimeter = 1914;
          } else if(Datainput[5] == 5) {
              wheel_perimeter = 2074;
          } else if(Datainput[5] == 6) {
              wheel_perimeter = 2154;
          } else if(Datainput[5] == 7) {
              wheel_perimeter = 2233;
          }
          // Until the settings are acknowledged, the count is forced to 3500, which makes the
          // speed 0.
          if(!Setting_Changed){
              Re_Counter=(ReceivedString[6]<<8)+ReceivedString[7];
          }else{
              Re_Counter=3500;
          }
          // Example: circumference 2233 and count 400 give 80388 / 400 = 200. Counts of 50 or less
          // leave the previous speed in place, and counts of 3500 or more read as stopped.
          if(Re_Counter > 50) {
              Datainput[28] = 36 * wheel_perimeter / Re_Counter;
          }
          if(Re_Counter >= 3500) {
              Datainput[28] = 0;
          }
          Datainput[29] = ReceivedString[8];
      }
      else if(ReceivedString[0] == 70) {	//ASCII
          Datainput[0] = 1;
          settingValue.setContorllerProtocolType(1);
          Datainput[27] = ReceivedString[2] * 10 / 3;
          if(Datainput[27] < 4) {
              Datainput[27] = 0;
          }
          if(Datainput[5] == 0) {
              wheel_perimeter = 1276;
          } else if(Datainput[5] == 1) {
              wheel_perimeter = 1436;
          } else if(Datainput[5] == 2) {
              wheel_perimeter = 1595;
          } else if(Datainput[5] == 3) {
              wheel_perimeter = 1755;
          } else if(Datainput[5] == 4) {
              wheel_perimeter = 1914;
          } else if(Datainput[5] == 5) {
              wheel_perimeter = 2074;
          } else if(Datainput[5] == 6) {
              wheel_perimeter = 2154;
          } else if(Datainput[5] == 7) {
              wheel_perimeter = 2233;
          }
          Re_Counter=(ReceivedString[3]<<8)+ReceivedString[4];
          if(Re_Counter > 50) {
              Datainput[28] = 36 * wheel_perimeter / Re_Counter;
          }
          if(Re_Counter >= 3500) {
              Datainput[28] = 0;
          }
          Datainput[29] = ReceivedString[6];
          if(Datainput[29] == 0x26) {
              Datainput[26] = Datainput[11] - 10;
          }
      } else if(ReceivedString[0] == 0x55) {
          // 0x55 reply layout: byte 1 is current without scaling, the period count has its low
          // byte in byte 2 and its high byte in byte 3, and byte 4 is status.
          Datainput[0] = 2;
          settingValue.setContorllerProtocolType(2);
          Datainput[27] = ReceivedString[1];
          if(Datainput[27] < 4) {
              Datainput[27] = 0;
          }
          // A zero count keeps the previous Re_Counter and increments Speed_Zero. The sixth zero
          // frame in a row forces speed to 0, and any nonzero count restarts the run.
          if(ReceivedString[2] != 0 || ReceivedString[3] != 0) {
              Re_Counter=(ReceivedString[3]<<8)+ReceivedString[2];
          }
          if(ReceivedString[2] == 0 && ReceivedString[3] == 0) {
              Speed_Zero++;
          } else {
              Speed_Zero = 0;
          }
          if(Datainput[5] == 0) {
              wheel_perimeter = 1276;
          } else if(Datainput[5] == 1) {
              wheel_perimeter = 1436;
          } else if(Datainput[5] == 2) {
              wheel_perimeter = 1595;
          } else if(Datainput[5] == 3) {
              wheel_perimeter = 1755;
          } else if(Datainput[5] == 4) {
              wheel_perimeter = 1914;
          } else if(Datainput[5] == 5) {
              wheel_perimeter = 2074;
          } else if(Datainput[5] == 6) {
              wheel_perimeter = 2154;
          } else if(Datainput[5] == 7) {
              wheel_perimeter = 2233;
          }
          if(Re_Counter > 50) {
              Datainput[28] = 36 * wheel_perimeter / Re_Counter;
          }
          if(Re_Counter >= 3500 || Speed_Zero > 5) {
              Datainput[28] = 0;
          }
          Datainput[29] = ReceivedString[4];
          // Status 0x04 forces the low-voltage state; DataProcess also maps it to indicator 5 for
          // this protocol.
          if(Datainput[29] == 0x04) {
              Datainput[26] = Datainput[11] - 10;
          }
      }

      // Protocol 4 reply layout: byte 0 is status, byte 2 is current, and bytes 3 and 4 form a
      // 16-bit value high byte first that speed is proportional to. Example: circumference 2233
      // and value 90 give 2233 × 36 × 90 / 60000 = 120.
      if(Datainput[0] == 4) {
          if(Datainput[5] == 0) {
              wheel_perimeter = 1276;
          } else if(Datainput[5] == 1) {
              wheel_perimeter = 1436;
          } else if(Datainput[5] == 2) {
              wheel_perimeter = 1595;
          } else if(Datainput[5] == 3) {
              wheel_perimeter = 1755;
          } else if(Datainput[5] == 4) {
              wheel_perimeter = 1914;
          } else if(Datainput[5] == 5) {
              wheel_perimeter = 2074;
          } else if(Datainput[5] == 6) {
              wheel_perimeter = 2154;
          } else if(Datainput[5] == 7) {
              wheel_perimeter = 2233;
          }

          Datainput[29] = ReceivedString[0];		//mode/tssr
          Datainput[28] = wheel_perimeter*36*((ReceivedString[3]<<8)+ReceivedString[4])/60000;
          // Current is raw × 5, and results under 6 are zeroed, so raw 1 (giving 5) reads as 0
          // while raw 2 gives 10.
          Datainput[27] = ReceivedString[2]*5;
          if(Datainput[27] < 6) {
              Datainput[27] = 0;
          }
      }

      // Runs on every call, even when the reply matched no protocol; in that case DataProcess
      // reuses the slots from earlier replies.
      DataProcess(Datainput, timeInterval, gpsSpeed);
  }

  /**
   * Encodes one frame for the protocol in inData[0] into sendOut and returns its first len values
   * as hex. Any protocol value other than 0, 1, 2 or 4 returns an empty string. sum starts at 0
   * and is used by only one branch per call.
   */
  private String sendToController(int[] inData, int[] sendOut, int flag) {
      int i;
      int sum = 0;
      String frameHex = "";
      if(inData[0] == 0) {
          // Kunteng settings frame of 15 values. Byte 3 is 7, matching the seven data bytes 4 to
          // 10, followed by a two-byte checksum and CR LF.
          if(flag == 1) {
              //KunTeng
              sendOut[0] = 0x3a;
              sendOut[1] = 0x1a;
              sendOut[2] = 0x53;
              sendOut[3] = 0x07;
              // Byte 4 carries the start-after magnet count, with bit 0x40 set when the duty-cycle
              // setting is nonzero.
              sendOut[4] = inData[23];
              if(inData[22] == 0) {
                  sendOut[4] = (sendOut[4] & ~0x40);
              } else {
                  sendOut[4] = (sendOut[4] | 0x40);
              }
              // Byte 5 is 768 divided by the pedal magnet count; for example, 12 magnets give 64.
              // A count of 0 throws ArithmeticException.
              sendOut[5] = 768 / inData[21];
              // Startup acceleration goes in the high nibble and speed sensor magnets in the low
              // nibble. Bits 0x80 and 0x40 are then forced from the two throttle settings.
              sendOut[6] = (inData[9] << 4) + inData[7];
              if(inData[24] != 0) {
                  sendOut[6] = (sendOut[6] | 0x80);
              } else {
                  sendOut[6] = (sendOut[6] & ~0x80);
              }
              if(inData[25] != 0) {
                  sendOut[6] = (sendOut[6] | 0x40);
              } else {
                  sendOut[6] = (sendOut[6] & ~0x40);
              }
              // Battery class comes from the empty voltage ×10: up to 250 is class 1, up to 350 is
              // class 2, and anything higher is class 3. The class selects the base (210, 315 or
              // 420) for byte 7 and fills the top two bits of byte 8.
              int battery;
              if(inData[11] <= 250) {
                  battery = 1;
              } else if(inData[11] <= 350) {
                  battery = 2;
              } else {
                  battery = 3;
              }
              if(inData[36] == 0) {
                  // The current limit ×10 is multiplied by 0.2 and rounded, with a floor of 11.
                  // Example: 15.0 is stored as 150, giving (300 + 5) / 10 = 30, and class 3 makes
                  // byte 8 equal 192 + 30 = 222.
                  int current_temp = (inData[8] * 2 + 5) / 10;
                  if(current_temp < 11) {
                    current_temp = 11;
                  }
                  sendOut[8] = (battery << 6) + current_temp;
              } else {
                  // The limit is scaled by the selected level's percentage, with level n at index
                  // n + 11. Example: 60 and 150 give (180 + 5) / 10 = 18. Level 0 has no
                  // percentage and sends the floor.
                  int current_temp = inData[1] == 0 ? 0 : (inData[inData[1] + 11] * inData[8] / 50 + 5) / 10;
                  if(current_temp < 11) {
                    current_temp = 11;
                  }
                  sendOut[8] = (battery << 6) + (current_temp);
              }
              // Byte 7 is the empty voltage's distance from the class base, with bit 0x80 marking
              // a value below it. Example: 400 in class 3 gives 20 | 0x80 = 0x94, and 430 gives
              // 10.
              if(battery == 1) {
                  if(inData[11] < 210) {
                      sendOut[7] = (210 - inData[11]);
                      sendOut[7] = (sendOut[7] | 0x80);
                  } else {
                      sendOut[7] = (inData[11] - 210);
                  }
              } else if(battery == 2) {
                  if(inData[11] < 315) {
                      sendOut[7] = (315 - inData[11]);
                      sendOut[7] = (sendOut[7] | 0x80);
                  } else {
                      sendOut[7] = (byte) (inData[11] - 315);
                  }
              } else if(battery == 3) {
                  if(inData[11] < 420) {
                      sendOut[7] = (byte) (420 - inData[11]);
                      sendOut[7] = (sendOut[7] | 0x80);
                  } else {
                      sendOut[7] = (byte) (inData[11] - 420);
                  }
              }
              sendOut[9] = 50;
              // Byte 10 holds the speed limit minus 10 in the upper bits and the wheel code in the
              // low three bits. Example: limit 25 and code 7 give (15 << 3) + 7 = 127.
              sendOut[10] = ((inData[6] - 10) << 3) + inData[5];
              // The checksum is the plain sum of bytes 1 to 10, leaving out byte 0. It is stored
              // low byte first and followed by CR LF.
              for(i = 1; i <= 10; i++) {
                  sum = sum + sendOut[i];
              }
              sendOut[11] = (sum & 0xff);
              sendOut[12] = (sum >> 8);
              sendOut[13] = 0x0d;
              sendOut[14] = 0x0a;
              frameHex=toHex(sendOut, 15);
          } else {
              //KunTeng
              sendOut[0] = 0x3a;
              // Kunteng run frame of 10 values with header 3a 1a 52. Byte 3 is 2, for the two data
              // bytes 4 and 5, and this frame goes out on every call once the settings are
              // acknowledged.
              sendOut[1] = 0x1a;
              sendOut[2] = 0x52;
              sendOut[3] = 0x02;
              // Byte 4 is the assist strength. With PAS type 0 it is the level's percentage scaled
              // to 255 (60% gives 153); otherwise it is 255 for any level above 0 and 0 for level
              // 0.
              if(inData[36] == 0) {
                  if(inData[1] == 0) {
                      sendOut[4] = 0;
                  } else {
                      sendOut[4] = inData[inData[1] + 11] * 255 / 100;
                  }
              } else {
                  if(inData[1] == 0) {
                      sendOut[4] = 0;
                  } else {
                      sendOut[4] = 255;
                  }
              }
              sendOut[5] = 0;
              if(inData[2] != 0) {
                  sendOut[5] = (sendOut[5] | 0x80);
              } else {
                  sendOut[5] = (sendOut[5] & ~0x80);
              }
              // When slot 3 is nonzero, bit 0x10 is set and byte 4 is replaced by 51, whatever the
              // level gave.
              if(inData[3] != 0) {
                  sendOut[5] = (sendOut[5] | 0x10);
                  sendOut[4] = 51;
              } else {
                  sendOut[5] = (sendOut[5] & ~0x10);
              }
              // Bit 0x20 reports voltage below the empty threshold, and bit 0x01 reports speed
              // above the limit. Speed is compared with limit × 10 to match the scale of slot 28.
              if(inData[26] < inData[11]) {
                  sendOut[5] = (sendOut[5] | 0x20);
              } else {
                  sendOut[5] = (sendOut[5] & ~0x20);
              }
              if(inData[28] > inData[6] * 10) {
                  sendOut[5] = (sendOut[5] | 0x01);
              } else {
                  sendOut[5] = (sendOut[5] & ~0x01);
              }
              // The level number's four bits are spread across the frame. Bit 0 goes into byte 4
              // bit 0, overwriting the strength's lowest bit, and bits 1, 2 and 3 go into byte 5
              // as 0x40, 0x02 and 0x08. Example: level 5 sets byte 4 bit 0 and byte 5 bit 0x02.
              if((inData[1] & 0x01) != 0) {
                  sendOut[4] = (sendOut[4] | 0x01);
              } else {
                  sendOut[4] = (sendOut[4] & ~0x01);
              }
              if((inData[1] & 0x02) != 0) {
                  sendOut[5] = (sendOut[5] | 0x40);
              } else {
                  sendOut[5] = (sendOut[5] & ~0x40);
              }
              if((inData[1] & 0x04) != 0) {
                  sendOut[5] = (sendOut[5] | 0x02);
              } else {
                  sendOut[5] = (sendOut[5] & ~0x02);
              }
              if((inData[1] & 0x08) != 0) {
                  sendOut[5] = (sendOut[5] | 0x08);
              } else {
                  sendOut[5] = (sendOut[5] & ~0x08);
              }
              // The checksum covers bytes 1 to 5, stored low byte first and followed by CR LF.
              for(i = 1; i <= 5; i++) {
                  sum = sum + sendOut[i];
              }
              sendOut[6] = (sum & 0xff);
              sendOut[7] = (sum >> 8);
              sendOut[8] = 0x0d;
              sendOut[9] = 0x0a;
              frameHex=toHex(sendOut, 10);
          }
      } else if(inData[0] == 1) {
          //ASCII
          sendOut[0] = 0x46;
          // ASCII frame layout: 0x46, a mode byte, a limit and wheel byte, a pad byte, an XOR
          // checksum and 0x0d. In the mode byte later tests override earlier ones, so level 0
          // beats slot 3 and overspeed beats both; the light and throttle bits are then added on
          // top.
          sendOut[1] = inData[1];
          if(inData[3] != 0) {
              sendOut[1] = 0x10;
          }
          if(inData[1] == 0) {
              sendOut[1] = 0x0f;
          }
          if(inData[28] > inData[6] * 10) {
              sendOut[1] = 0;
          }
          if(inData[2] != 0) {
              sendOut[1] = (sendOut[1] | 0x80);
          } else {
              sendOut[1] = (sendOut[1] & ~0x80);
          }
          if(inData[25] != 0) {
              sendOut[1] = (sendOut[1] | 0x40);
          } else {
              sendOut[1] = (sendOut[1] & ~0x40);
          }
          // Same packing as Kunteng byte 10: (limit - 10) << 3 plus the wheel code.
          sendOut[2] = (((inData[6] - 10) << 3) + inData[5]);
          // When bytes 1 and 2 XOR to 0x0d, the pad byte becomes 1. The checksum in byte 4 then
          // comes out as 0x0c, so it never equals the 0x0d that ends the frame.
          if((sendOut[1] ^ sendOut[2]) == 0x0d) {
              sendOut[3] = 0x01;
          } else {
              sendOut[3] = 0x00;
          }
          sendOut[4] = (sendOut[1] ^ sendOut[2] ^ sendOut[3]);
          sendOut[5] = 0x0d;
          frameHex=toHex(sendOut, 6);

      } else if(inData[0] == 2) {
          //Teverun
          sendOut[0] = 0x55;
          // Teverun frame: the chosen level is first spread onto a 0 to 9 scale according to the
          // number of levels in slot 34. Example: with 5 levels, level 3 becomes 5; with 9 levels
          // the level passes through unchanged.
          if(inData[34] == 9) {
              sendOut[1] = inData[1];
          } else if(inData[34] == 8) {
              sendOut[1] = inData[1];
              if(inData[1] == 8) {
                  sendOut[1] = 9;
              }
          } else if(inData[34] == 7) {
              sendOut[1] = inData[1];
              if(inData[1] == 6) {
                  sendOut[1] = 7;
              }
              if(inData[1] == 7) {
                  sendOut[1] = 9;
              }
          } else if(inData[34] == 6) {
              if(inData[1] == 0) {
                  sendOut[1] = 0;
              }
              if(inData[1] == 1) {
                  sendOut[1] = 1;
              }
              if(inData[1] == 2) {
                  sendOut[1] = 3;
              }
              if(inData[1] == 3) {
                  sendOut[1] = 5;
              }
              if(inData[1] == 4) {
                  sendOut[1] = 7;
              }
              if(inData[1] == 5) {
                  sendOut[1] = 8;
              }
              if(inData[1] == 6) {
                  sendOut[1] = 9;
              }
          } else if(inData[34] == 5) {
              if(inData[1] == 0) {
                  sendOut[1] = 0;
              }
              if(inData[1] == 1) {
                  sendOut[1] = 1;
              }
              if(inData[1] == 2) {
                  sendOut[1] = 3;
              }
              if(inData[1] == 3) {
                  sendOut[1] = 5;
              }
              if(inData[1] == 4) {
                  sendOut[1] = 7;
              }
              if(inData[1] == 5) {
                  sendOut[1] = 9;
              }
          } else if(inData[34] == 4) {
              if(inData[1] == 0) {
                  sendOut[1] = 0;
              }
              if(inData[1] == 1) {
                  sendOut[1] = 1;
              }
              if(inData[1] == 2) {
                  sendOut[1] = 3;
              }
              if(inData[1] == 3) {
                  sendOut[1] = 6;
              }
              if(inData[1] == 4) {
                  sendOut[1] = 9;
              }
          } else if(inData[34] == 3) {
              if(inData[1] == 0) {
                  sendOut[1] = 0;
              }
              if(inData[1] == 1) {
                  sendOut[1] = 1;
              }
              if(inData[1] == 2) {
                  sendOut[1] = 5;
              }
              if(inData[1] == 3) {
                  sendOut[1] = 9;
              }
          } else if(inData[34] == 2) {
              if(inData[1] == 0) {
                  sendOut[1] = 0;
              }
              if(inData[1] == 1) {
                  sendOut[1] = 1;
              }
              if(inData[1] == 2) {
                  sendOut[1] = 9;
              }
          } else if(inData[34] == 1) {
              if(inData[1] == 0) {
                  sendOut[1] = 0;
              }
              if(inData[1] == 1) {
                  sendOut[1] = 9;
              }
          }
          // Slot 3 overrides the level with 15. The light (0x10), throttle-limit (0x80) and
          // throttle-speed (0x40) bits are then set on top.
          if(inData[3] != 0) {
              sendOut[1] = 15;
          }
          if(inData[2] != 0) {
              sendOut[1] = (sendOut[1] | 0x10);
          } else {
              sendOut[1] = (sendOut[1] & ~0x10);
          }
          if(inData[24] != 0) {
              sendOut[1] = (sendOut[1] | 0x80);
          } else {
              sendOut[1] = (sendOut[1] & ~0x80);
          }
          if(inData[25] != 0) {
              sendOut[1] = (sendOut[1] | 0x40);
          } else {
              sendOut[1] = (sendOut[1] & ~0x40);
          }
          // In bytes 2 and 3 a value of 13 is replaced by 12, so neither byte equals 0x0d, the
          // frame's last byte. Byte 3 is the current limit ×10 divided by 10; for example, 155
          // gives 15.
          sendOut[2] = inData[6];
          if(sendOut[2] == 13) {
              sendOut[2] = 12;
          }
          sendOut[3] = (inData[8]/10);
          if(sendOut[3] == 13) {
              sendOut[3] = 12;
          }
          if(inData[5] == 0) {
              sendOut[4] = 0x10;
          } else if(inData[5] == 1) {
              sendOut[4] = 0x12;
          } else if(inData[5] == 2) {
              sendOut[4] = 0x14;
          } else if(inData[5] == 3) {
              sendOut[4] = 0x16;
          } else if(inData[5] == 4) {
              sendOut[4] = 0x18;
          } else if(inData[5] == 5) {
              sendOut[4] = 0x1a;
          } else if(inData[5] == 6) {
              sendOut[4] = 0x1b;
          } else if(inData[5] == 7) {
              sendOut[4] = 0x1c;
          }
          // Speed sensor magnets go in the high nibble and pedal magnets in the low nibble.
          sendOut[5] = ((inData[7] << 4) + inData[21]);
          // The checksum adds the first six bytes as three 16-bit words, each even byte low and
          // the following odd byte high, and bytes 6 and 7 carry it low byte first. Example: 55 05
          // 19 0f 1c 1c gives 0x0555 + 0x0f19 + 0x1c1c = 0x308a, so byte 6 is 0x8a and byte 7 is
          // 0x30.
          checksum = sendOut[0] + (sendOut[1] << 8) + sendOut[2] + (sendOut[3] << 8) + sendOut[4] + (sendOut[5] << 8);
          sendOut[6] = (checksum & 0xff);
          sendOut[7] = (checksum >> 8) & 0xff;
          sendOut[8] = 0x0d;
          frameHex=toHex(sendOut, 9);
      }
      else if(inData[0] == 4) {
          //TSSR-Z6 Bluefox
          BF_Command_ID++;
          // Each call sends the next of six commands, wrapping from 6 back to 1, so a full cycle
          // of requests and settings takes six sends.
          if(BF_Command_ID > 6) {
              BF_Command_ID = 1;
          }
          if(BF_Command_ID == 1) {
              // Commands 1 to 3 are two-byte 0x11 requests with no checksum.
              sendOut[0] = 0x11;
              sendOut[1] = 0x08;
              frameHex=toHex(sendOut, 2);
          }
          else if(BF_Command_ID == 2) {
              sendOut[0] = 0x11;
              sendOut[1] = 0x0a;
              frameHex=toHex(sendOut, 2);
          }
          else if(BF_Command_ID == 3) {
              sendOut[0] = 0x11;
              sendOut[1] = 0x20;
              frameHex=toHex(sendOut, 2);
          }
          else if(BF_Command_ID == 4) {
              //Setting
              sendOut[0] = 0x16;
              sendOut[1] = 0x1f;
              if(inData[5] == 0) {
                  wheel_perimeter = 1276;
              } else if(inData[5] == 1) {
                  wheel_perimeter = 1436;
              } else if(inData[5] == 2) {
                  wheel_perimeter = 1595;
              } else if(inData[5] == 3) {
                  wheel_perimeter = 1755;
              } else if(inData[5] == 4) {
                  wheel_perimeter = 1914;
              } else if(inData[5] == 5) {
                  wheel_perimeter = 2074;
              } else if(inData[5] == 6) {
                  wheel_perimeter = 2154;
              } else if(inData[5] == 7) {
                  wheel_perimeter = 2233;
              }
              // Converts the speed limit with the inverse of the protocol 4 speed formula in
              // mainLoop. Example: limit 25 and circumference 2233 give 15000000 / 80388 = 186,
              // sent high byte first. wheel_perimeter must be nonzero here.
              int MAX_S = inData[6]*10*60000/(wheel_perimeter*36);

              sendOut[2] = (MAX_S >> 8);
              sendOut[3] = (MAX_S & 0xff);
              // The checksum is the low byte of the sum of bytes 0 to 3.
              sendOut[4] = (sendOut[0] + sendOut[1] + sendOut[2] + sendOut[3]) & 0xff;
              frameHex=toHex(sendOut, 5);
          }
          else if(BF_Command_ID == 5) {
              //PAS level
              sendOut[0] = 0x16;
              sendOut[1] = 0x0b;

              // Uses the same level spreading as the Teverun frame; a level count outside 1 to 9
              // gives level 0.
              int pasLevel = 0;
              if(inData[34] == 9) {
                  pasLevel = inData[1];
              } else if(inData[34] == 8) {
                  pasLevel = inData[1];
                  if(inData[1] == 8) {
                      pasLevel = 9;
                  }
              } else if(inData[34] == 7) {
                  pasLevel = inData[1];
                  if(inData[1] == 6) {
                      pasLevel = 7;
                  }
                  if(inData[1] == 7) {
                      pasLevel = 9;
                  }
              } else if(inData[34] == 6) {
                  if(inData[1] == 0) {
                      pasLevel = 0;
                  }
                  if(inData[1] == 1) {
                      pasLevel = 1;
                  }
                  if(inData[1] == 2) {
                      pasLevel = 3;
                  }
                  if(inData[1] == 3) {
                      pasLevel = 5;
                  }
                  if(inData[1] == 4) {
                      pasLevel = 7;
                  }
                  if(inData[1] == 5) {
                      pasLevel = 8;
                  }
                  if(inData[1] == 6) {
                      pasLevel = 9;
                  }
              } else if(inData[34] == 5) {
                  if(inData[1] == 0) {
                      pasLevel = 0;
                  }
                  if(inData[1] == 1) {
                      pasLevel = 1;
                  }
                  if(inData[1] == 2) {
                      pasLevel = 3;
                  }
                  if(inData[1] == 3) {
                      pasLevel = 5;
                  }
                  if(inData[1] == 4) {
                      pasLevel = 7;
                  }
                  if(inData[1] == 5) {
                      pasLevel = 9;
                  }
              } else if(inData[34] == 4) {
                  if(inData[1] == 0) {
                      pasLevel = 0;
                  }
                  if(inData[1] == 1) {
                      pasLevel = 1;
                  }
                  if(inData[1] == 2) {
                      pasLevel = 3;
                  }
                  if(inData[1] == 3) {
                      pasLevel = 6;
                  }
                  if(inData[1] == 4) {
                      pasLevel = 9;
                  }
              } else if(inData[34] == 3) {
                  if(inData[1] == 0) {
                      pasLevel = 0;
                  }
                  if(inData[1] == 1) {
                      pasLevel = 1;
                  }
                  if(inData[1] == 2) {
                      pasLevel = 5;
                  }
                  if(inData[1] == 3) {
                      pasLevel = 9;
                  }
              } else if(inData[34] == 2) {
                  if(inData[1] == 0) {
                      pasLevel = 0;
                  }
                  if(inData[1] == 1) {
                      pasLevel = 1;
                  }
                  if(inData[1] == 2) {
                      pasLevel = 9;
                  }
              } else if(inData[34] == 1) {
                  if(inData[1] == 0) {
                      pasLevel = 0;
                  }
                  if(inData[1] == 1) {
                      pasLevel = 9;
                  }
              } else {
                  pasLevel = 0;
              }

              // Slot 3 selects level 16, and overspeed selects level 15. The overspeed test runs
              // last, so it wins.
              if(inData[3] != 0) {
                  pasLevel = 16;
              }

              if(inData[28] > inData[6] * 10) {
                  pasLevel = 15;
              }

              // Maps the spread level to a device code; for example, level 5 sends 2 and level 9
              // sends 3, while levels 16 and 15 send 6 and 10.
              if(pasLevel == 0) {
                  sendOut[2] = 0;
              } else if(pasLevel == 1) {
                  sendOut[2] = 1;
              } else if(pasLevel == 2) {
                  sendOut[2] = 0x0b;
              } else if(pasLevel == 3) {
                  sendOut[2] = 0x0c;
              } else if(pasLevel == 4) {
                  sendOut[2] = 0x0d;
              } else if(pasLevel == 5) {
                  sendOut[2] = 2;
              } else if(pasLevel == 6) {
                  sendOut[2] = 0x15;
              } else if(pasLevel == 7) {
                  sendOut[2] = 0x16;
              } else if(pasLevel == 8) {
                  sendOut[2] = 0x17;
              } else if(pasLevel == 9) {
                  sendOut[2] = 3;
              } else if(pasLevel == 16) {
                  sendOut[2] = 6;
              } else if(pasLevel == 15) {
                  sendOut[2] = 10;
              }

              sendOut[3] = (sendOut[0] + sendOut[1] + sendOut[2]) & 0xff;
              frameHex=toHex(sendOut, 4);
          }
          else if(BF_Command_ID == 6) {
              //Light
              sendOut[0] = 0x16;
              sendOut[1] = 0x1a;
              // Light on sends 0xf1 and off sends 0xf0; this three-byte command has no checksum.
              if(inData[2] != 0) {
                  sendOut[2] = 0xf1;
              } else {
                  sendOut[2] = 0xf0;
              }
              frameHex=toHex(sendOut, 3);
          }
      }
      return frameHex;
  }

  /**
   * Writes each value as lowercase hex, padding single digits with a leading 0; for example, 0x0d
   * gives "0d". A value yields exactly two characters only when it lies in 0 to 255.
   */
  private String toHex(int[] data, int len) {
      StringBuilder sb = new StringBuilder();
      for(int i=0;i<len;i++){
          String hex=Integer.toHexString(data[i]);
          if(hex.length()==1){
              sb.append("0"+hex);
          }else {
              sb.append(hex);
          }

      }
      return sb.toString();
  }

  /**
   * Turns the decoded slots into DataOut: 0 shown speed, 1 current as a percentage of the limit, 2
   * current × voltage / 100, 3 state of charge, 4 an estimate from capacity and averages, 5
   * indicator code, 6 protocol, 7 maximum speed, 8 average speed, and 9 sensor speed before any
   * GPS substitution.
   */
  private void DataProcess(int[] inData,long timeInterval,int gpsSpeed) {
      DataOut[0] = inData[28];
      // A jump to more than twice the last speed, and above 250, moves only an eighth of the way.
      // Example: last 100 and new 400 give 100 + 300 / 8 = 137.
      if(DataOut[0] > Last_Speed * 2 && DataOut[0] > 250) {
          DataOut[0] = Last_Speed + (DataOut[0] - Last_Speed) / 8;
      }
      Last_Speed = DataOut[0];
      // Speeds of 23 or less are zeroed after Last_Speed is stored, so the limiter still starts
      // from the unzeroed value.
      if(DataOut[0] <= 23) {
          DataOut[0] = 0;
      }
      DataOut[9] = DataOut[0];
      // Any sensor speed turns the shared GPS flag off. GPS speed fills in only when the sensor
      // reads 0 and the flag is still on.
      if(DataOut[0]>0){
          MonitorActivity.useGPS=false;
      }
      if(DataOut[0] == 0 && MonitorActivity.useGPS) {
          DataOut[0] = gpsSpeed;
      }
      if(maxSpeed < DataOut[0]) {
          maxSpeed = DataOut[0];
      }
      //Total_Mileage
      mileage = mileage + (float)DataOut[0] / 7200.0f;
      // Current as a percentage of the limit, capped at 100; for example, 75 against 150 gives 50.
      // A limit of 0 throws ArithmeticException.
      DataOut[1] = (inData[27] * 100 / inData[8]);
      if(DataOut[1] > 100) {
          DataOut[1] = 100;
      }
      // Current times voltage, divided by 100; for example, 75 and 480 give 360.
      DataOut[2] = (inData[27] * inData[26] / 100);
      //SOC
      try{
          // The state of charge is the voltage's linear position between empty (slot 11) and full
          // (slot 10). Example: 483 with 420 and 546 gives 100 × 63 / 126 = 50. Equal thresholds
          // divide by zero; the catch keeps the old value, and the test below then forces 0.
          DataOut[3] = 100 * (inData[26] - inData[11]) / (inData[10] - inData[11]);
      }
      catch(Exception e){}
      if(inData[26] < inData[11]) {
          DataOut[3] = 0;
      }
      if(inData[26] > inData[10]) {
          DataOut[3] = 100;
      }
      if(inData[10] <= inData[11]) {
          DataOut[3] = 0;
      }
      // While current is above 20, the last state of charge from a lower-current reading is shown
      // instead.
      if(inData[27] > 20) {
          DataOut[3] = Last_Capacity;
      } else {
          Last_Capacity = DataOut[3];
      }
      // Only calls with a positive elapsed time update the averages, and only samples with nonzero
      // speed are counted. Average speed is mileage over timeInterval / 3600000; for example,
      // mileage 5 over 1800000 gives 10.
      if(timeInterval>0){
          if(DataOut[0]>0){
              dataTotalNum++;
              currentTotal = currentTotal + inData[27];
              totalSpeed = totalSpeed + DataOut[0];
          }
          averageSpeed = (int)((mileage)/((float)timeInterval/(1000f*60f*60f)));
      }
      //SOH
      if(dataTotalNum == 0 || currentTotal == 0) {
          DataOut[4] = 199;
      } else {
          DataOut[4] = (int)((double)(DataOut[3] * inData[33]) * ((double)totalSpeed/(double)dataTotalNum) / ((double) currentTotal / dataTotalNum * 1000));
      }
      // The indicator defaults to 0. Within each protocol, later tests override earlier ones, so
      // zero charge or the protocol's fault status gives protection code 5 over any other code.
      DataOut[5] = 0;

      // Controller protocol: Kunteng / ASCII
      if(inData[0] == 0 || inData[0] == 1) {
          //Setting indicator
          if (inData[29]==35||inData[29]==36) {
              DataOut[5] = 3;
          }
          if (inData[29]==37) {
              DataOut[5] = 4;
          }
          if (inData[29]==48) {
              DataOut[5] = 1;
          }
          //Protection indicator
          if(DataOut[3] ==0 ||  inData[29] == 38 ) {
              DataOut[5] =5;
          }
      } else if(inData[0] == 2) {        // Controller protocol
          //Teverun

          if(inData[29] == 3||inData[29] == 7) {
              DataOut[5] = 3;
          }
          if(inData[29] == 5) {
              DataOut[5] = 4;
          }
          if(inData[29] == 48 || inData[29] == 1) {
              DataOut[5] = 1;
          }
          if(DataOut[3] == 0 || inData[29] == 4) {
              DataOut[5] = 5;
          }
      } else if(inData[0] == 4) {        // Controller protocol
          //Bluefox
          if(inData[29] == 3) {
              DataOut[5] = 4;
          }
          if(inData[29] == 9) {
              DataOut[5] = 3;
          }
          if(DataOut[3] == 0 || inData[29] == 6) {
              DataOut[5] = 5;
          }
      }

      // Detected protocol, maximum speed and average speed are copied out unchanged.
      DataOut[6] = inData[0];
      DataOut[7] = maxSpeed;
      DataOut[8] = averageSpeed;

  }

}
