package com.velvalia.app02hd;
import android.util.Log;

import com.syrevio.util.AESCodec;
import com.p2p.extend.AVStreamIOHead;
import com.p2p.extend.Ex_AuthHead;
import com.p2p.pppp_api.PPPP_APIs;
import java.util.Arrays;

public class P2PDev {
    public static String str_log;

    public static String PREFIX_DWS_AS = "AS";

    private String TAG = P2PDev.class.getSimpleName() + "@" + Integer.toHexString(hashCode());
    private boolean DEBUG = false;

    String dev_id1 = "";
    protected String view_pwd = "";
    protected String strModelOfDevInfo = "";

    int m_nConnInfo = 5000;

    volatile boolean enableAES = true;

    int m_handleSession = -1;
    byte [] m_bytSessionKey = new byte[32];  // 用于加解密交互数据包，用户和设备同时知晓
    protected volatile boolean m_bSessionKeyOk = false; // 只要正确的解析到新的AES KEY，就设置为true。

    //是否 已经收到过 密码验证的回应包。
    protected volatile boolean m_bAuthRespFromDev = false;

    volatile boolean m_bRunning = false;  //控制各个Thread的运行状态

    private ThreadRecvAVData m_threadRecvAVData = null;
    private ThreadPlayAudio m_threadPlayAudio = null;
    private ThreadPlayVideo m_threadPlayVideo = null;
    private ThreadDownload m_threadDownload = null;

    class ThreadRecvIOCtrl extends Thread
    {
        byte [] pIOData = new byte[5*1024];
        byte[] pIODataTmp = new byte[5*1024];
        int [] nRecvSize = new int[1];
        int nCurStreamIOType = 0;
        int nRet = 0;

        int []arrReadTmp = new int[1];
        volatile boolean bRecvingIO = false;

        AVStreamIOHead pStreamIOHead = new AVStreamIOHead();

        // note : (RetReadSize == DataSize) 返回 0。
        // 失败 返回错误码  (PPPP_ERROR_NETWORK_DISCONNECT==-14) 网络已断开，PPPP_ERROR_PEER_BREAK==-11  网络对端断开了本次连接
        // PPPP_ERROR_EXIT==-12  本次Session已停止，可能是Session中断了，或者本地主动 Close掉本次Session
        // PPPP_ERROR_REMOTE_NO_REQ==-13  远端没有请求的 数据通道
        int readDataFromRemote(int SessionHandle, byte Channel, byte[] DataBuf, int[] DataSize, int TimeOut_ms)
        {
            int nRet = -1;
            int nReadSize = 0;   // 从设备读到的数据量
            int nExitLiveviewCount = 0;  // 不在接收IO时，读取远端无效包（ret!=0的情况），达到2次，就退出此次 读包动作
            while(nReadSize < DataSize[0])
            {
                arrReadTmp[0] = DataSize[0] - nReadSize; // 本次期望读取到的数据量

                // 从设备获取指定通道和指定大小的数据包，若获取不到就阻塞等待(有设置超时)
                nRet = PPPP_APIs.PPPP_Read(SessionHandle, Channel, pIODataTmp, arrReadTmp, TimeOut_ms);
                System.arraycopy(pIODataTmp, 0, DataBuf, nReadSize, arrReadTmp[0]);
                nReadSize += arrReadTmp[0];
                if(bRecvingIO)
                {   //正在接收IO时，不判断超时次数
                    if(nRet == -3)
                    {   // 超时返回 -3，不能退出本次 读包动作，
                        continue;
                    }//if(nRet == -3)
                    break;
                }
                else
                {
                    if(nRet == 0)
                    {
                        nExitLiveviewCount = 0;
                    }
                    else
                    {
                        nExitLiveviewCount++;
                    }
                    // 不在接收IO时，读取远端无效包（ret!=0的情况），达到2次，就退出此次 读包动作
                    if(nExitLiveviewCount >= 2)
                    {   // 设置为-2，表示不是网络数据包出错，而是读不到包的策略
                        nRet = -3;
                        nRecvSize[0] = -2;
                        break;
                    }
                }
            }//while
            return nRet;
        }

        @Override
        public void run() {
            super.run();
            bRecvingIO = true;
            do
            {
                nRecvSize[0] = 4;
                nRet = readDataFromRemote(m_handleSession, (byte) 0, pIOData, nRecvSize, 500);
                // 远端没有请求的 数据通道
                if (nRet == -13) {
                    m_nConnInfo = 5006;
                    updateAVListenerInfo(5006, nRet, 0);  // 接收IOCtrl线程停止,
                    break;
                }
                else if (nRet == -12) // 本次Session已停止，可能是Session中断了，或者本地主动 Close掉本次Session
                {
                    m_nConnInfo = 5006;
                    updateAVListenerInfo(5006, nRet, 0);  // 接收IOCtrl线程停止,
                    break;
                }
                else if (nRet == -14) // 网络已断开
                {
                    m_nConnInfo = 5006;
                    updateAVListenerInfo(5006, nRet, 0);  // 接收IOCtrl线程停止,
                    break;
                }
                else if (nRet == -11) // 网络对端断开了本次连接
                {
                    m_nConnInfo = 5006;
                    updateAVListenerInfo(5006, nRet, 0);  // 接收IOCtrl线程停止,
                    break;
                }
                if (nRecvSize[0] > 0) {
                    pStreamIOHead.setData(pIOData);
                    nCurStreamIOType = pStreamIOHead.getStreamIOType();
                    nRecvSize[0] = pStreamIOHead.getDataSize();

                    if (nRecvSize[0] > pIOData.length) {
                        m_nConnInfo = 5006;
                        updateAVListenerInfo(5006, nRet, 0);  // 接收IOCtrl线程停止,
                        break;
                    }
                    nRet = readDataFromRemote(m_handleSession, (byte) 0, pIOData, nRecvSize, 500);
                    // 远端没有请求的 数据通道
                    if (nRet == -13) {
                        m_nConnInfo = 5006;
                        updateAVListenerInfo(5006, nRet, 0);  // 接收IOCtrl线程停止,
                        break;
                    }
                    else if (nRet == -12) // 本次Session已停止，可能是Session中断了，或者本地主动 Close掉本次Session
                    {
                        m_nConnInfo = 5006;
                        updateAVListenerInfo(5006, nRet, 0);  // 接收IOCtrl线程停止,
                        break;
                    }
                    else if (nRet == -14) // 网络已断开
                    {
                        m_nConnInfo = 5006;
                        updateAVListenerInfo(5006, nRet, 0);  // 接收IOCtrl线程停止,
                        break;
                    }
                    else if (nRet == -11) // 网络对端断开了本次连接
                    {
                        m_nConnInfo = 5006;
                        updateAVListenerInfo(5006, nRet, 0);  // 接收IOCtrl线程停止,
                        break;
                    }
                    if (nRecvSize[0] > 0) {
                        if (nRecvSize[0] > pIOData.length) {
                            m_nConnInfo = 5006;
                            updateAVListenerInfo(5006, nRet, 0);  // 接收IOCtrl线程停止,
                            break;
                        }
                        if (nCurStreamIOType == 1) // 验证信息/协商密码
                        {
                            myDoAuth(m_handleSession, pIOData);
                        }
                        else {
                            if (enableAES) {
                                // 解码出错，存在错误日志
                                int n = DecryptPacket(nCurStreamIOType, pIOData, nRecvSize[0]);
                                if (n < 0) {
                                    str_log = "ThreadRecvIOCtrl, DecryptPacket n=" + n;
                                } else {
                                    myDoIOCtrl(m_handleSession, pIOData);
                                }
                            } else {
                                myDoIOCtrl(m_handleSession, pIOData);
                            }
                        }
                    }
                }
            } while (m_bRunning && bRecvingIO);

            try
            {
                if(m_threadPlayAudio!=null)
                {
                    m_threadPlayAudio.bPlaying = false;
                }
                if(m_threadPlayVideo!=null)
                {
                    m_threadPlayVideo.bPlaying = false;
                }
                if(m_threadRecvAVData!=null)
                {
                    m_threadRecvAVData.bRecving = false;
                }
                if(m_threadDownload!=null)
                {
                    m_threadDownload.bDownloading = false;
                }
            }
            catch (NullPointerException npe) {
            }
        }

        public void stopThread() {
            if (DEBUG)
                Log.v(TAG, "stopThread(): " + this + " @ " + dev_id1);
            bRecvingIO = false;
        }


        void myDoAuth(int handleSession, byte[] pIOData)
        {
            Ex_AuthHead stAuthHead = new Ex_AuthHead();
            stAuthHead.setData(pIOData);
            System.out.println("myDoAuth, AuthType=" + stAuthHead.getAuthType());

            str_log = "myDoAuth, AuthType=" + stAuthHead.getAuthType();

            switch(stAuthHead.getAuthType())
            {
                case 1:  // 验证密码
                {
                    int nSize = 0;
                    byte[] out_Encry = new byte[32];
                    byte[] bytViewPwd = view_pwd.getBytes();
                    byte[] in_PlainText = new byte[16+4];


                    Arrays.fill(out_Encry, (byte) 0x00);
                    // 跳过16字节的头，取其后16字节的数据
                    System.arraycopy(pIOData, 16, in_PlainText, 0, 16);
                    nSize = AESCodec.AES_Encrypt(128, in_PlainText, 16, bytViewPwd, bytViewPwd.length, out_Encry);
                    if(nSize > 0)
                    {
                        sendIOCtrl(m_handleSession, 2, out_Encry, 16, 1);
                    }
                }
                break;
                case 3:  // 验证正确
                {
                    if(stAuthHead.getDataSize() >= 16)
                    {
                        byte[] bytViewPwd = view_pwd.getBytes();
                        byte[] in_EncryText = new byte[16+4];
                        System.arraycopy(pIOData, 16, in_EncryText, 0, 16);
                        int n = AESCodec.AES_Decrypt(128, in_EncryText, 16, bytViewPwd, bytViewPwd.length, m_bytSessionKey);
                        if(n > 0)
                        {
                            m_bSessionKeyOk = true;

                            m_nConnInfo = 5009;
                            updateAVListenerInfo(5009, m_handleSession, 0);
                        }
                    }

                    m_bAuthRespFromDev = true;
                    int n = sendIOCtrl_on_off(true, (byte) 0x00, (byte)0x00);
                    System.out.println("  sendIOCtrl_on_off(get,.)=" + n);
                    str_log = "  sendIOCtrl_on_off(get,.)=" + n;

                    if(dev_id1.startsWith(PREFIX_DWS_AS))
                    {
                        strModelOfDevInfo = "DWS";
                    }
                    else
                    {
                        try
                        {
                            Thread.sleep(8);
                        }
                        catch (InterruptedException e)
                        {
                            e.printStackTrace();
                        }
                        byte[] req = new byte[4];
                        Arrays.fill(req, (byte)0x00);
                        sendIOCtrl(m_handleSession, 5, req, req.length, 4);
                    }//if
                }
                break;
                case 4:  // 验证失败
                {
                    m_nConnInfo = 5004;
                    updateAVListenerInfo(5004, m_handleSession, 0);
                    m_bAuthRespFromDev = true;
                }
                break;
                default:
                {
                }
            }//switch
        }//myDoAuth
    }//ThreadRecvIOCtrl
}
